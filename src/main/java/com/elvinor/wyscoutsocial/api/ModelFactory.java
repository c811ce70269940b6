/*
 * Turns a post's "_source" JSON into a SocialPost and rejects objects that have no "type" field.
 */
package com.elvinor.wyscoutsocial.api;

import com.elvinor.wyscoutsocial.models.SocialPost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the model for a post's "_source" object.
 */
public class ModelFactory {

    /**
     * Throws for a post without a "type", so a row that is not a post never becomes one.
     */
    public static SocialPost parseModel(JSONObject source) throws JSONException {
        // The value is thrown away; the call is there only for the JSONException it raises when
        // "type" is missing.
        source.getString("type");
        return new SocialPost(source);
    }
}

/*
 * Wraps one social post's JSON object and reads its fields on demand. Each getter returns "" or 0
 * when a key is missing or has the wrong type, and prints the JSON error instead of throwing it.
 */
package com.elvinor.wyscoutsocial.models;

import com.elvinor.wyscoutsocial.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialPost {

    /**
     * Kept as given by the constructor, so getData returns that same object.
     */
    private JSONObject data;

    public SocialPost (JSONObject data) {
        this.data = data;

    }

    public JSONObject getData() {
        return this.data;
    }

    public String getMessage() {
        if (this.data.has("message")) {
            try {
                return this.data.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public int getIconResId() {
        // Maps the network code to an icon: "tw", "fb", "ig" and "rss" each have a drawable. An
        // unknown or missing type gives 0, which is not a valid resource id.
        if (this.data.has("type")) {
            try {
                String type = this.data.getString("type");
                if (type.equals("tw")) {
                    return R.drawable.twitter_128;
                } else  if (type.equals("fb")) {
                    return R.drawable.facebook_128;
                } else if (type.equals("ig")) {
                    return R.drawable.instagram_200;
                }  else if (type.equals("rss")) {
                    return R.drawable.rss_128;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public String getOwnerImage() {
        if (this.data.has("owner")) {
            try {
                // An "owner" without "image" falls through to "", like a missing owner.
                if (this.data.getJSONObject("owner").has("image")) {
                    return this.data.getJSONObject("owner").getString("image");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }
        return "";
    }

    public String getDate() {
        // getDate and getPublishedDate both read the same "date" key and return its raw string.
        if (this.data.has("date")) {
            try {
                return this.data.getString("date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getPublishedDate() {
        if (this.data.has("date")) {
            try {
                return this.data.getString("date");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getOwnerName() {
        if (this.data.has("owner")) {
            try {
                // An owner with no "name" throws a JSONException, which is caught, so "" is
                // returned.
                return this.data.getJSONObject("owner").getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


}

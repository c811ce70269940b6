package com.elvinor.wyscoutsocial.models;

import static org.junit.Assert.assertEquals;

import com.elvinor.wyscoutsocial.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialPostTest {

    @Test
    public void networkIconFollowsTheType() throws Exception {
        assertEquals(R.drawable.twitter_128, post("{\"type\":\"tw\"}").getIconResId());
        assertEquals(R.drawable.facebook_128, post("{\"type\":\"fb\"}").getIconResId());
        assertEquals(R.drawable.instagram_200, post("{\"type\":\"ig\"}").getIconResId());
        assertEquals(R.drawable.rss_128, post("{\"type\":\"rss\"}").getIconResId());
        assertEquals(0, post("{\"type\":\"yt\"}").getIconResId());
        assertEquals(0, post("{}").getIconResId());
    }

    /** The rows hide the logo and leave texts empty on "", so missing fields must read as "". */
    @Test
    public void missingFieldsReadAsEmpty() throws Exception {
        SocialPost ownerWithoutFields = post("{\"owner\":{}}");
        assertEquals("", ownerWithoutFields.getOwnerName());
        assertEquals("", ownerWithoutFields.getOwnerImage());
        SocialPost bare = post("{}");
        assertEquals("", bare.getOwnerName());
        assertEquals("", bare.getOwnerImage());
        assertEquals("", bare.getMessage());
        assertEquals("", bare.getDate());
        assertEquals("http://img/a.png", post("{\"owner\":{\"image\":\"http://img/a.png\"}}").getOwnerImage());
    }

    private static SocialPost post(String json) throws Exception {
        return new SocialPost(new JSONObject(json));
    }
}

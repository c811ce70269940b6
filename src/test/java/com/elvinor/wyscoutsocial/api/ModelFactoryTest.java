/*
 * Checks that ModelFactory.parseModel wraps only JSON with a type field, keeping the very object
 * passed in, and throws JSONException for a tag row.
 */
package com.elvinor.wyscoutsocial.api;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelFactoryTest {

    /** Only a source with a type becomes a post; a tag row is refused. */
    @Test
    public void onlySourcesWithATypeArePosts() throws Exception {
        JSONObject tweet = new JSONObject("{\"type\":\"tw\",\"message\":\"Full time\"}");
        // assertSame: the model's data must be the same JSON object that was passed in.
        assertSame(tweet, ModelFactory.parseModel(tweet).getData());
        try {
            ModelFactory.parseModel(new JSONObject("{\"tag\":\"t_aurora\",\"label\":\"FC Aurora\"}"));
            fail("a tag row became a post");
        } catch (JSONException expected) {
            // refused
        }
    }
}

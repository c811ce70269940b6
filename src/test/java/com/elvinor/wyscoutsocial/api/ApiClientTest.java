/*
 * Calls ApiClient directly against the backend stub. A query with a space and an accent must come
 * back with its one match. Failing calls must throw an IOException whose message gives the status,
 * method and path, followed by the server's body. failure runs a call and returns that message.
 */
package com.elvinor.wyscoutsocial.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvinor.wyscoutsocial.AppTestSupport;
import com.elvinor.wyscoutsocial.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;

/** ApiClient against the backend stub: typed text reaches the server, a non-2xx reply throws with status and body. */
public class ApiClientTest extends AppTestSupport {

    @Test
    public void spacesAndAccentsInAPathReachTheServer() throws Exception {
        signIn();
        // The path is passed raw, space and accent included, so encoding it is up to ApiClient.
        JSONArray results = ApiClient.getJsonArray(context(), "autocomplete?q=Série A", AppUtils.getAccessToken(context()));
        assertEquals(1, results.length());
        assertEquals("l_brasileirao", results.getJSONObject(0).getString("_id"));
    }

    @Test
    public void nonSuccessRepliesThrowWithStatusAndBody() throws Exception {
        // 401: a token the server does not know
        String message = failure(() -> ApiClient.getJson(context(), "profile?t=t_aurora", "not-a-token"));
        assertTrue(message, message.startsWith("HTTP 401 GET profile?t=t_aurora: ") && message.contains("invalid_token"));

        // 404 with a token in the path: the server's reason is kept, the token is not shown
        signIn();
        String token = AppUtils.getAccessToken(context());
        message = failure(() -> ApiClient.postJson(context(), "readlist/po_none?access_token=" + token, new JSONObject(), null));
        // The access_token value in the path is shown as "...", and the server's reason follows
        // the colon.
        assertTrue(message, message.startsWith("HTTP 404 POST readlist/po_none?access_token=...: ") && message.contains("No post po_none"));
        assertFalse(message.contains(token));
    }

    private interface Call {
        Object run() throws Exception;
    }

    /**
     * Only an IOException is caught; any other exception propagates and fails the test. fail
     * throws, so the final return never runs.
     */
    private static String failure(Call call) throws Exception {
        try {
            call.run();
        } catch (IOException e) {
            return e.getMessage();
        }
        fail("no exception");
        return null;
    }
}

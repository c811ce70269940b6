/*
 * Sends API calls through one shared Volley queue and hands the raw reply string to the caller's
 * listeners. Each public method chooses a path, a JSON body and whether the stored access token
 * goes along. send then builds a StringRequest with JSON headers, a URL from ApiClient.buildUrl
 * and no retries. The queue, and the application it was made for, are static state that is rebuilt
 * whenever the application instance changes.
 */
package com.elvinor.wyscoutsocial.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous calls to the API through one Volley queue. Replies come back on the main thread;
 * a non-2xx reply reaches the error listener with its body in networkResponse.data.
 */
public class NoiseFeedApi {

    /**
     * Shared by all calls and created lazily by send.
     */
    private static RequestQueue queue;
    /**
     * The application the queue was built with; when a different instance calls send, the old
     * queue is stopped and replaced.
     */
    private static Context queueContext;

    /**
     * Sent without the access token, as signing in is what produces one.
     */
    public static void login(String username, String password, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(Request.Method.POST, "login", body, false, listener, errorListener);
    }

    public static void logout(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The body is an empty JSON object, and the token goes along so the server can tell which
        // session to end.
        send(Request.Method.POST, "logout", new JSONObject(), true, listener, errorListener);
    }

    public static void registerPush(String pushToken, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "push/register", pushBody(pushToken), true, listener, errorListener);
    }

    public static void unregisterPush(String pushToken, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "push/unregister", pushBody(pushToken), true, listener, errorListener);
    }

    /**
     * The same unregister sent with the push token alone, without the access token, so it works
     * after the session has ended on the server.
     */
    public static void unregisterPushBaseUrl(String pushToken, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, "push/unregister", pushBody(pushToken), false, listener, errorListener);
    }

    /**
     * Removes the tag from the user's favourites; the reply is JSON.
     */
    public static void unfavouriteTag(String tag, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The tag is appended as given and buildUrl escapes it, so "#goal" goes out as
        // "favourite/tag/%23goal". The body is null, so getBody sends nothing.
        send(Request.Method.DELETE, "favourite/tag/" + tag, null, true, listener, errorListener);
    }

    public static void postJson(String path, JSONObject body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, path, body, true, listener, errorListener);
    }

    /**
     * Builds {"token": pushToken, "platform": "android"}, shared by the register call and both
     * unregister calls.
     */
    private static JSONObject pushBody(String pushToken) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", pushToken);
            body.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    private static void send(int method, String path, final JSONObject body, boolean withToken, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The application is looked up on every call, so this works only after
        // NoiseFeedApplication.onCreate has stored the instance.
        Context context = NoiseFeedApplication.getInstance();
        // One queue per application instance (tests start a new application for each case).
        if (queue == null || queueContext != context) {
            if (queue != null) {
                // Stops the old queue's worker threads before the new queue takes its place.
                queue.stop();
            }
            // Built as Volley.newRequestQueue does on API 9+, without its reference to the
            // Apache HTTP client that current platforms no longer carry.
            queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            queue.start();
            queueContext = context;
        }
        // The token is read once, when the request is built, so a token saved later does not
        // change a request already queued. "" means no Authorization header.
        final String token = withToken ? AppUtils.getAccessToken(context) : "";
        // The path is resolved and escaped by the same buildUrl that the blocking client uses.
        StringRequest request = new StringRequest(method, ApiClient.buildUrl(context, path), listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                if (!token.equals("")) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                // A null body, as in DELETE, sends no request body; otherwise the JSON is encoded
                // as UTF-8 to match the content type above.
                return body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
            }
        };
        // One attempt only: a repeated POST would apply twice (the read list toggles).
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        // The 15000 ms timeout, 0 retries and backoff multiplier of 1 set above apply. Adding the
        // request hands it to the queue's threads, and send returns at once.
        queue.add(request);
    }
}

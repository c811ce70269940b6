/*
 * Makes blocking HTTP calls to the API and hands back the reply as JSON or as text. Every public
 * method goes through request, which builds the URL with buildUrl, adds the bearer token and the
 * optional JSON body, reads the whole reply and throws on a non-2xx status. NoiseFeedApi also
 * calls buildUrl, so both clients resolve and escape paths the same way.
 */
package com.elvinor.wyscoutsocial.api;

import android.content.Context;

import com.elvinor.wyscoutsocial.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronous calls to the API; run them off the main thread. A non-2xx reply throws an
 * IOException that carries the status and the body.
 */
public class ApiClient {

    /**
     * Parses the reply as a JSON array; a reply that is an object, or is not JSON, throws
     * JSONException.
     */
    public static JSONArray getJsonArray(Context context, String path, String token) throws IOException, JSONException {
        return new JSONArray(request(context, "GET", path, null, token));
    }

    public static JSONObject getJson(Context context, String path, String token) throws IOException, JSONException {
        return new JSONObject(request(context, "GET", path, null, token));
    }

    public static JSONObject postJson(Context context, String path, JSONObject body, String token) throws IOException, JSONException {
        return new JSONObject(request(context, "POST", path, body.toString(), token));
    }

    /**
     * Returns the raw reply body without parsing it.
     */
    public static String getText(Context context, String url, String token) throws IOException {
        return request(context, "GET", url, null, token);
    }

    /**
     * A relative path is resolved against the api_base_url resource; an absolute URL is kept.
     * Spaces, controls, '#' and non-ASCII characters are percent-encoded (UTF-8), since callers
     * pass tags and queries as typed; existing escapes stay.
     */
    static String buildUrl(Context context, String path) {
        // Example: "stories?t=a b" gets the base URL in front and leaves as "...stories?t=a%20b",
        // and "é" is two UTF-8 bytes that become "%C3%A9". '%' is not in the escape set, so "%23"
        // passes through unchanged and is never encoded twice.
        String url = path.startsWith("http://") || path.startsWith("https://") ? path : context.getString(R.string.api_base_url) + path;
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            // Masking the signed byte gives 0..255, so each byte of a multi-byte character
            // compares as 0x80 or above and gets escaped.
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"#<>\\^`{|}".indexOf(c) >= 0) {
                encoded.append(String.format("%%%02X", c));
            } else {
                encoded.append((char) c);
            }
        }
        return encoded.toString();
    }

    private static String request(Context context, String method, String path, String body, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl(context, path)).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            // A null or empty token sends no Authorization header, for calls made without a
            // session.
            if (token != null && !token.equals("")) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // setDoOutput has to come before getOutputStream, and closing the stream completes the
            // body before the status is read.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getResponseCode sends the request and waits for the reply, within the 15-second
            // connect and read timeouts set above.
            int status = connection.getResponseCode();
            // A non-2xx reply has its body on the error stream, which can be null; the reply text
            // then stays empty.
            InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
                in.close();
            }
            String text = reply.toString("UTF-8");
            if (status < 200 || status >= 300) {
                // Any access_token query value is masked in the message, so
                // "feed?access_token=abc&x=1" appears as "feed?access_token=...&x=1", followed by
                // the reply body after the colon.
                throw new IOException("HTTP " + status + " " + method + " " + path.replaceAll("access_token=[^&]*", "access_token=...") + ": " + text);
            }
            return text;
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}

/*
 * Gives the app's Robolectric tests a shared base. A backend stub starts on a fixed local port
 * before each test and stops after it. The static helpers sign in over HTTP, wait by idling the
 * main looper, and search view trees for shown text. Tests call signIn before opening screens that
 * need a token, and they wrap in waitFor every check that depends on a server reply.
 */
package com.elvinor.wyscoutsocial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mukesh.tinydb.TinyDB;

import noisefeed.stub.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs each test against a fresh backend stub on this machine's loopback address (the app's api_base_url). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * signIn builds its URL from this port, and the stub listens on the same one.
     */
    public static final int PORT = 8642;

    @Before
    public void startBackend() throws IOException {
        BackendStub.start(PORT);
    }

    @After
    public void stopBackend() {
        BackendStub.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper, where background jobs and server replies come back, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall time. Each round idles first, so a condition that
        // already holds returns after one idle without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs every task posted to the main looper, so callbacks posted there are
            // delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met in the last round
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // The short sleep lets background threads and the stub make progress between
                // idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the toast that tells of a failed server call. */
    protected static void waitForServerErrorToast() {
        // Only the latest toast is compared, so a later toast with other text hides an earlier
        // server error.
        waitFor(() -> "Server error, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Signs the demo user in on the server and stores the reply where LoginActivity stores it. */
    protected static void signIn() throws IOException {
        // The request goes straight to the stub, not through LoginActivity; setDoOutput makes
        // HttpURLConnection send it as a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/login").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write("{\"username\":\"demo\",\"password\":\"demo1234\"}".getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            // The reply body is stored as it came, without parsing.
            new TinyDB(context()).putString("current_logged_token", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The texts of every shown TextView under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // A hidden or gone view drops its whole subtree, including any visible children.
        if (root.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty TextViews are skipped, so blank labels add no entries. A parent's text comes
        // before its children's texts.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            out.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out;
    }

    /** The first shown TextView under root whose text is exactly the given one, or null. */
    protected static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Unlike texts, empty text can match here: findText(root, "") returns the first shown
        // empty TextView.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

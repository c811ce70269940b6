/*
 * Covers LoginActivity's sign-in against the stub, and Home's redirect when no token is stored.
 * The sign-in test reuses one activity through three attempts in order (empty fields, wrong
 * password, right password), so each step starts from the field state the last one left.
 * currentPushToken reads the push token Firebase holds during the test, so it can be compared with
 * the token the stub recorded for the user.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.activities.LoginActivity;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.NoiseFeedAccountManager;
import com.google.firebase.iid.FirebaseInstanceId;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Signing in, and Home sending a signed-out user to Login. */
public class LoginTest extends AppTestSupport {

    @Test
    public void signInChecksFieldsShowsServerErrorThenOpensHome() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);

        // Empty fields: each gets the required-field error
        activity.findViewById(R.id.send).performClick();
        assertEquals("Required field", String.valueOf(username.getError()));
        assertEquals("Required field", String.valueOf(password.getError()));

        // Wrong password: the server's error_description as a toast, still signed out
        username.setText("demo");
        password.setText("wrong");
        activity.findViewById(R.id.send).performClick();
        waitFor(() -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        // The failed attempt leaves no token stored, and getAccessToken gives an empty string.
        assertEquals("", AppUtils.getAccessToken(activity));
        // getNextStartedActivity also removes the intent it returns, so null here means nothing
        // was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The right one: token stored, account made, push token registered, Home opened as a new task
        password.setText("demo1234");
        activity.findViewById(R.id.send).performClick();
        // peek waits without removing the intent, so the next line can still take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TASK with NEW_TASK leaves Home as the only activity in its task, so back cannot
        // return to Login.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        // A 36-character token is now stored, where the failed attempt left an empty string.
        assertEquals(36, AppUtils.getAccessToken(activity).length());
        // The signed-in user is the first entry in the app's account list.
        assertEquals("demo", NoiseFeedAccountManager.getAccounts(activity)[0].name);
        String pushToken = currentPushToken();
        // Registration reaches the stub asynchronously, so the stub is polled until it holds the
        // token.
        waitFor(() -> BackendStub.user("demo").pushTokens.contains(pushToken));
    }

    @Test
    public void homeSendsSignedOutUserToLogin() {
        // No signIn here: with no stored token, Home redirects during setup.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    private static String currentPushToken() {
        // A one-element array lets the lambda hand back the result, because captured locals must
        // be effectively final.
        String[] token = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> token[0] = result.getToken());
        // Firebase task listeners run on the main thread, whose looper waitFor idles.
        waitFor(() -> token[0] != null);
        return token[0];
    }
}

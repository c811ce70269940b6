/*
 * Runs the settings screen against the backend stub and the app's local storage. The main test
 * first builds a full session (token, account, a cached read mark and a registered push token) so
 * each part of logout has something to remove. It then checks the licences screen and the confirm
 * dialog, and after confirming checks both the server side and the local side before following the
 * restart intent. The second test starts from a stored session that holds no access token. click
 * finds a preference row by title and taps it through the list.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.activities.LicensesActivity;
import com.elvinor.wyscoutsocial.activities.LoginActivity;
import com.elvinor.wyscoutsocial.activities.SettingsActivity;
import com.elvinor.wyscoutsocial.api.ApiClient;
import com.elvinor.wyscoutsocial.application.NoiseFeedApplication;
import com.elvinor.wyscoutsocial.utils.AppUtils;
import com.elvinor.wyscoutsocial.utils.NoiseFeedAccountManager;
import com.elvinor.wyscoutsocial.utils.ReadListCache;
import com.mukesh.tinydb.TinyDB;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/** The account header, the licences screen, and logout (asks, then server, push, local session, restart). */
public class SettingsTest extends AppTestSupport {

    @Test
    public void settingsShowsAccountOpensLicencesAndLogsOut() throws Exception {
        signIn();
        // Kept so that after logout the old token can be tried against the server and compared
        // with what is stored.
        String token = AppUtils.getAccessToken(context());
        NoiseFeedAccountManager.createAccount(context(), "demo", "demo1234");
        // A read mark in the local cache, so that logout emptying the cache can be seen.
        ReadListCache.markAsRead("po_3", context());
        ((NoiseFeedApplication) context()).registerFcmToken();
        // Registration runs in the background; the stub holding a token shows there is one for
        // logout to remove.
        waitFor(() -> !BackendStub.user("demo").pushTokens.isEmpty());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        assertTrue(texts(list).contains("demo"));

        // Licences
        click(list, "Open source licences");
        // Consumes the licences intent, so the next started activity read later is the restart.
        Intent licences = shadowOf(settings).getNextStartedActivity();
        assertEquals(LicensesActivity.class.getName(), licences.getComponent().getClassName());
        Activity licencesScreen = Robolectric.buildActivity(LicensesActivity.class, licences).setup().get();
        assertEquals("Open source licences", String.valueOf(((LicensesActivity) licencesScreen).getSupportActionBar().getTitle()));

        // Logout asks first; Cancel keeps the session
        click(list, "Logout");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(ask.getWindow().getDecorView(), "Do you want to log out?"));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel leaves the stored access token as it was.
        assertEquals(token, AppUtils.getAccessToken(context()));

        click(list, "Logout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the restart intent queued for the checks that follow.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);

        // Server: session ended, push token gone. Local: account, read list and token wiped.
        assertTrue(BackendStub.user("demo").pushTokens.isEmpty());
        try {
            // The old token is sent directly; a 401 shows the session was ended on the server, not
            // only forgotten locally.
            ApiClient.getJsonArray(context(), "readlist/livestream", token);
            fail("the session still holds on the server");
        } catch (IOException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("HTTP 401"));
        }
        assertEquals(0, NoiseFeedAccountManager.getAccounts(context()).length);
        // The read list cache's preferences file; mode 0 is Context.MODE_PRIVATE.
        assertTrue(context().getSharedPreferences("READ_LIST_CACHE", 0).getAll().isEmpty());
        assertEquals("", AppUtils.getAccessToken(context()));

        // The app restarts from its launcher in a fresh task, which leads to Login
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        // With the session gone, HomeActivity at once starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutWithoutAccessTokenStillClearsTheSession() {
        // a stored session that holds no access token: no push unregister, the local session goes anyway
        new TinyDB(context()).putString("current_logged_token", "{\"token_type\":\"bearer\"}");
        NoiseFeedAccountManager.createAccount(context(), "demo", "demo1234");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findViewById(android.R.id.list), "Logout");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The restart intent appearing marks the end of logout even without a token to unregister.
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(0, NoiseFeedAccountManager.getAccounts(context()).length);
        // The stored session string itself is emptied, not only the account.
        assertEquals("", new TinyDB(context()).getString("current_logged_token"));
    }

    /** Clicks the preference row of the list whose title is the given one, as a tap on the row does. */
    private static void click(ListView list, String title) {
        // Stops at the first matching Preference; items that are not preferences are skipped.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                // performItemClick with a null view runs the list's item click handling as a tap
                // on that position would.
                list.performItemClick(null, position, list.getAdapter().getItemId(position));
                waitFor(() -> true);
                return;
            }
        }
        // No row has that title: fails the test and names the title.
        throw new AssertionError("no row " + title);
    }
}

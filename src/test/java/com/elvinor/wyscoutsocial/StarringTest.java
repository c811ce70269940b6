/*
 * Checks starring against the backend stub, reaching tabs, rows and menu items through
 * DatabaseTabTest's helpers. Starring a tag stores a favourite with default settings. Unstarring a
 * starred profile opens NotificationOptionsActivity, whose choices reflect the profile's settings
 * and are saved on back, and whose unstar button removes the favourite. The last test feeds that
 * screen a hand-built intent and stops the server, to see which failures keep it open and which
 * close it.
 */
package com.elvinor.wyscoutsocial;

import static com.elvinor.wyscoutsocial.DatabaseTabTest.click;
import static com.elvinor.wyscoutsocial.DatabaseTabTest.clickMenu;
import static com.elvinor.wyscoutsocial.DatabaseTabTest.menuItem;
import static com.elvinor.wyscoutsocial.DatabaseTabTest.openTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.activities.NotificationOptionsActivity;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Map;

/** Starring a tag from its page, and the notification options behind "unstar". */
@Config(qualifiers = "w400dp-h1000dp")
public class StarringTest extends AppTestSupport {

    @Test
    public void starFromTagPage() throws Exception {
        signIn();
        HomeActivity home = openTab(1);
        click(home, "Europe");
        click(home, "All the news about \"Europe\"");
        clickMenu(home, "star");
        waitFor(() -> menuItem(home, "unstar") != null);
        // Starring from a page stores both digest and push as "all".
        assertEquals(Map.of("digest", "all", "push", "all"), BackendStub.user("demo").favourites.get("c_europe"));
    }

    @Test
    public void unstarOpensNotificationOptions() throws Exception {
        signIn();
        HomeActivity home = openTab(2);
        click(home, "James Hollis");
        clickMenu(home, "unstar");
        // Unstar does not remove the favourite here; it starts the options screen, and that intent
        // is replayed below.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationOptionsActivity.class.getName(), intent.getComponent().getClassName());

        // the switches show the profile's settings for p_4: digest "no", push "posts"
        NotificationOptionsActivity options = Robolectric.buildActivity(NotificationOptionsActivity.class, intent).setup().get();
        Checkable digest = options.findViewById(R.id.digest_mail_radio_group_option_2);
        assertFalse(digest.isChecked());
        assertTrue(((Checkable) options.findViewById(R.id.push_notifications_radio_group_option_2)).isChecked());
        assertFalse(((Checkable) options.findViewById(R.id.push_notifications_radio_group_option_3)).isChecked());
        assertEquals("Daily e-mail digest about \"James Hollis\"", ((TextView) digest).getText().toString());

        // leaving saves the switches
        ((View) digest).performClick();
        options.onBackPressed();
        waitFor(options::isFinishing);
        assertEquals(Map.of("digest", "all", "push", "posts"), BackendStub.user("demo").favourites.get("p_4"));

        // the unstar button removes the favourite
        NotificationOptionsActivity again = Robolectric.buildActivity(NotificationOptionsActivity.class, intent).setup().get();
        again.findViewById(R.id.unstar_button).performClick();
        waitFor(again::isFinishing);
        assertFalse(BackendStub.user("demo").favourites.containsKey("p_4"));
    }

    @Test
    public void optionsWithServerDown() throws Exception {
        signIn();
        // A hand-built intent holding the tag, the label, the profile's config as JSON and the
        // starred flag, with the same settings p_4 has above.
        Intent intent = new Intent(context(), NotificationOptionsActivity.class).putExtra("tag", "p_4").putExtra("label", "James Hollis")
                .putExtra("config", "{\"favourite\":1,\"favourite_settings\":{\"digest\":\"no\",\"push\":\"posts\"}}").putExtra("is_favorite", true);
        NotificationOptionsActivity options = Robolectric.buildActivity(NotificationOptionsActivity.class, intent).setup().get();
        // Stopped after setup, so the screen has already taken its settings from the config extra
        // and only its later calls fail.
        BackendStub.stop();
        // a failed unstar keeps the screen open; a failed save still leaves it
        options.findViewById(R.id.unstar_button).performClick();
        // The progress dialog closing marks the failed unstar as done.
        waitFor(() -> !options.getProgressDialog().isShowing());
        assertFalse(options.isFinishing());
        options.onBackPressed();
        waitFor(options::isFinishing);

        // settings that can't be fetched close the screen before back could save defaults over them
        intent.removeExtra("config");
        // Without a config extra the screen has to fetch the settings, which fails while the
        // server is stopped.
        NotificationOptionsActivity unfetched = Robolectric.buildActivity(NotificationOptionsActivity.class, intent).setup().get();
        waitFor(unfetched::isFinishing);

        // a profile without settings closes it too
        intent.putExtra("config", "{\"favourite\":0}");
        // With favourite 0 there are no settings, and the screen finishes during setup, so no wait
        // is needed.
        assertTrue(Robolectric.buildActivity(NotificationOptionsActivity.class, intent).setup().get().isFinishing());
    }
}

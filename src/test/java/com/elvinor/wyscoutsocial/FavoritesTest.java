/*
 * Checks the Favorites tab (position 2) against the stub's demo user. It reuses DatabaseTabTest's
 * helpers to open the tab, click rows by text and read rows with their section headers. Each test
 * signs in first. One test stops the stub before opening the tab, to cover a load that fails with
 * nothing cached.
 */
package com.elvinor.wyscoutsocial;

import static com.elvinor.wyscoutsocial.DatabaseTabTest.click;
import static com.elvinor.wyscoutsocial.DatabaseTabTest.openTab;
import static com.elvinor.wyscoutsocial.DatabaseTabTest.rowsWithHeaders;
import static com.elvinor.wyscoutsocial.DatabaseTabTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import noisefeed.stub.BackendStub;

import com.elvinor.wyscoutsocial.activities.HomeActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The Favorites tab, its starred objects and its saved posts. */
@Config(qualifiers = "w400dp-h1000dp")
public class FavoritesTest extends AppTestSupport {

    @Test
    public void starredObjectsOpenTheirStreams() throws Exception {
        signIn();
        HomeActivity home = openTab(2);
        View root = home.getWindow().getDecorView();
        waitForText(home, "#derby");
        assertEquals(Arrays.asList("Teams: FC Aurora", "Players: James Hollis", "Hashtags: #derby"), rowsWithHeaders(home));

        // the first row: the starred tags' posts, by their own accounts, then by others
        click(home, "All the news about \"Favorites\"");
        waitForText(home, "News from Favorites");
        waitForText(home, "Three points at home. Thanks for the support!");
        // Others' posts must not show on the own-accounts tab until the tab is switched.
        assertNull(findText(root, "Aurora's late winner is the goal of the weekend."));
        click(home, "News from others");
        waitForText(home, "Aurora's late winner is the goal of the weekend.");
        assertNull(findText(root, "Full time: FC Aurora 2-1 Sporting Lumen. What a #derby!"));
        // Back returns to the favourites list so the hashtag row can be clicked.
        home.onBackPressed();

        // a hashtag: its stream
        click(home, "#derby");
        waitForText(home, "Aurora win the #derby in the last minute");
        // The hashtag's stream replaces the favourites stream, so this favourites post is no
        // longer shown.
        assertNull(findText(root, "Three points at home. Thanks for the support!"));
    }

    @Test
    public void failedLoadWithoutCacheEndsTheSpinner() throws Exception {
        signIn();
        // The stub is stopped before the tab ever opens, so its load fails and no cached copy
        // exists.
        BackendStub.stop();
        HomeActivity home = openTab(2);
        waitForServerErrorToast();
        // The spinner is looked up inside the content container, where the tab's fragment is
        // shown.
        assertEquals(View.GONE, home.findViewById(R.id.contentContainer).findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void postsTabShowsSavedPosts() throws Exception {
        signIn();
        HomeActivity home = openTab(2);
        click(home, "Posts");
        waitForText(home, "Three points at home. Thanks for the support!");
        waitForText(home, "Aurora win the #derby in the last minute");
        // A post that is not among the saved ones must not appear.
        assertNull(findText(home.getWindow().getDecorView(), "Full time: FC Aurora 2-1 Sporting Lumen. What a #derby!"));
    }
}

/*
 * Walks the Database tab three levels deep and checks the toolbar's breadcrumb texts after each
 * move. Clicking a crumb pops back to its level, back pops one level, reselecting the tab returns
 * to its root, and the search tab opens the search view, which back closes. Rows are clicked
 * through SearchTest.row, which is shared with SearchTest.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.*;

import android.view.View;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.roughike.bottombar.BottomBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class NavigationTest extends AppTestSupport {

    @Test
    public void breadcrumbsBackAndTabsMoveThroughTheStacks() throws Exception {
        signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomBar bar = home.findViewById(R.id.bottomBar);
        View toolbar = home.findViewById(R.id.toolbar);
        View content = home.findViewById(R.id.contentContainer);
        bar.getTabAtPosition(1).performClick();
        open(content, "Europe", "Italy");
        open(content, "Italy", "Serie A");
        open(content, "Serie A", "FC Aurora");
        // The breadcrumbs name the tab and the three levels passed through (Europe, Italy, Serie
        // A), followed by the title text.
        waitFor(() -> texts(toolbar).equals(Arrays.asList("Database", " > Europe", " > Italy", " > Serie A", "NoiseFeed | ")));

        // A crumb pops every screen above its level, leaving the Europe list with England shown.
        findText(toolbar, " > Europe").performClick();
        waitFor(() -> texts(toolbar).equals(Arrays.asList("Database", " > Europe", "NoiseFeed | ")) && findText(content, "England") != null);

        open(content, "Italy", "Serie A");
        // Back pops only Italy, the level just opened.
        home.onBackPressed();
        waitFor(() -> texts(toolbar).equals(Arrays.asList("Database", " > Europe", "NoiseFeed | ")) && findText(content, "England") != null);

        // Reselecting the current tab resets its stack to the root list.
        bar.getTabAtPosition(1).performClick();
        waitFor(() -> texts(toolbar).equals(Arrays.asList("Database", "NoiseFeed | ")) && findText(content, "South America") != null);

        bar.getTabAtPosition(4).performClick();
        // Tab 4 opens the search view over the current screen.
        assertTrue(((MaterialSearchView) home.findViewById(R.id.search_view)).isSearchOpen());
        home.onBackPressed();
        // Back closes the search and returns to tab 1, whose root list is still shown.
        waitFor(() -> bar.getCurrentTabPosition() == 1 && findText(content, "South America") != null);
        assertEquals(Arrays.asList("Database", "NoiseFeed | "), texts(toolbar));
    }

    /** Clicks the list row showing the text, then waits for the next screen's row. */
    private static void open(View content, String row, String next) {
        waitFor(() -> findText(content, row) != null);
        // SearchTest.row gives the row view holding the text, which is the view that takes the
        // click.
        SearchTest.row(findText(content, row)).performClick();
        waitFor(() -> findText(content, next) != null);
    }
}

/*
 * Drives the Database tab end to end against the stub. The tests sign in, open Home on the tab and
 * click rows by their text, then read the list back through its adapter to check order and section
 * headers. The helpers are static so that FavoritesTest can reuse them. Each one waits for its
 * text before acting, because list contents arrive from the server asynchronously. Every test here
 * runs on a 400 by 1000 dp screen.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.activities.SettingsActivity;
import com.elvinor.wyscoutsocial.fragments.NewsFeedFragment;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.roughike.bottombar.BottomBar;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Database tab's drill-down and an entity's page. */
@Config(qualifiers = "w400dp-h1000dp")
public class DatabaseTabTest extends AppTestSupport {

    /** Opens Home (signed in) and selects the tab at the given position. */
    static HomeActivity openTab(int position) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // bottom bar can take a click at once.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomBar) home.findViewById(R.id.bottomBar)).getTabAtPosition(position).performClick();
        return home;
    }

    /** Waits for the text to show, then clicks the clickable view holding it. */
    static void click(HomeActivity home, String text) {
        View root = home.getWindow().getDecorView();
        waitFor(() -> findText(root, text) != null);
        View view = findText(root, text);
        // The loop climbs from the label to the first clickable ancestor, because a row takes the
        // click on its container rather than on the TextView.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Clicks the toolbar menu item of that title once it is there. */
    static void clickMenu(HomeActivity home, String title) {
        // The item may appear only once the screen has loaded, so it is awaited first; invoke runs
        // its action the way a tap would.
        waitFor(() -> menuItem(home, title) != null);
        ((MenuItemImpl) menuItem(home, title)).invoke();
    }

    static MenuItem menuItem(HomeActivity home, String title) {
        Menu menu = home.getOptionsMenu();
        // A null menu, before the options menu exists, ends the loop at once and gives null.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void waitForText(HomeActivity home, String text) {
        waitFor(() -> findText(home.getWindow().getDecorView(), text) != null);
    }

    /** Each row's section header text and label, after the list's first (the "all the news") row. */
    @SuppressWarnings("unchecked")
    static List<String> rowsWithHeaders(HomeActivity home) {
        // Rows are read from the adapter rather than from laid-out views, so rows off screen are
        // included.
        UltimateRecyclerView list = home.findViewById(R.id.recyclerview);
        UltimateViewAdapter adapter = (UltimateViewAdapter) list.getAdapter();
        // One header holder is created and rebound for each row, so after each bind it shows the
        // header of the row just bound.
        RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(list.mRecyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < adapter.getAdapterItemCount(); i++) {
            adapter.onBindHeaderViewHolder(header, i);
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list.mRecyclerView);
            adapter.onBindViewHolder(row, i);
            // Each entry joins the header and the row label with ": ", giving strings such as
            // "Countries: England".
            rows.add(((TextView) header.itemView.findViewById(R.id.title)).getText() + ": " + ((TextView) row.itemView.findViewById(R.id.title)).getText());
        }
        return rows;
    }

    @Test
    public void drillDownSortsByTypeAndOpensPages() throws Exception {
        // A stored token is needed; without one Home sends the user to Login.
        signIn();
        HomeActivity home = openTab(1);
        View root = home.getWindow().getDecorView();
        // Each click first waits for its text, so it also waits for the previous level to load.
        click(home, "Europe");
        waitForText(home, "England");
        // the server sends Italy before England: same type, so sorted by label
        assertEquals(Arrays.asList("Countries: England", "Countries: Italy"), rowsWithHeaders(home));
        click(home, "Italy");
        waitForText(home, "All the news about \"Italy\"");
        waitForText(home, "Gazzetta del Calcio");
        // competitions by display order, then national teams, then newspapers, each under its header
        assertEquals(Arrays.asList("Competitions: Serie A", "Competitions: Coppa Italia",
                "National teams: Italy National Team", "Newspapers: Gazzetta del Calcio"), rowsWithHeaders(home));
        UltimateViewAdapter adapter = (UltimateViewAdapter) ((UltimateRecyclerView) home.findViewById(R.id.recyclerview)).getAdapter();
        // Rows 1 and 2 (both competitions) share a header id and row 3 gets another, so the list
        // draws one section header for each type.
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertNotEquals(adapter.getHeaderId(2), adapter.getHeaderId(3));

        click(home, "Serie A");
        click(home, "FC Aurora");
        waitForText(home, "Paolo Conti");
        assertEquals(Arrays.asList("Players: Marco Bellini", "Players: Luca Ferro", "Coaches: Paolo Conti"), rowsWithHeaders(home));

        // a player with ps_ rows keeps the list
        click(home, "Marco Bellini");
        // The player's ps_ rows load into the same list, so the list screen stays.
        waitForText(home, "Giulia Bellini");
        assertTrue(texts(root).contains("Bellini Management"));
        // Back returns to the team's list before the next player is clicked.
        home.onBackPressed();

        // a player without ps_ rows is replaced by his page: profile menu and two story tabs
        click(home, "Luca Ferro");
        waitForText(home, "Recovery going well, see you soon.");
        // The player's page is pushed on top of the tab's stack in place of another list.
        assertTrue(home.currentStack().peek() instanceof NewsFeedFragment);
        // Six entries: the root list, Europe, Italy, Serie A, FC Aurora and the player's page.
        // Marco Bellini's screen was popped by back.
        assertEquals(6, home.currentStack().size());
        assertTrue(texts(root).contains("News from Luca Ferro"));
        // The star item shows that the profile menu is up before the story tabs are used.
        waitFor(() -> menuItem(home, "star") != null);
        ((View) findText(root, "News from others").getParent()).performClick();
        // Switching to the others' tab removes the player's own posts from view, which the next
        // check confirms.
        waitForText(home, "Luca Ferro is the name on everyone's lips this week.");
        assertNull(findText(root, "Recovery going well, see you soon."));
        clickMenu(home, "Settings");
        // Settings starts its own activity rather than a fragment, so the check reads the next
        // started intent.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listShowsCachedCopyFirst() throws Exception {
        // The first visit loads the list from the stub and caches it.
        signIn();
        waitForText(openTab(1), "South America");
        // From here on every request to the server fails, so anything shown comes from the cache.
        BackendStub.stop();
        // the server is gone: the second visit shows the copy the first one cached
        HomeActivity home = openTab(1);
        waitForText(home, "South America");
        assertEquals(Arrays.asList("Continents: Europe", "Continents: South America"), rowsWithHeaders(home));
        // the cached list's section headers replace the empty list's
        assertEquals(1, ((UltimateRecyclerView) home.findViewById(R.id.recyclerview)).mRecyclerView.getItemDecorationCount());

        // a list never cached: its failed load ends the spinner
        click(home, "Europe");
        // Size 2 is the root list plus the pushed Europe screen. The wait also needs that screen's
        // view to exist and its progress bar to be gone.
        waitFor(() -> home.currentStack().size() == 2 && home.currentStack().peek().getView() != null
                && home.currentStack().peek().getView().findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // The failed load also shows the server-error toast.
        waitForServerErrorToast();
    }
}

/*
 * Checks the Search tab. openSearch signs in, opens HomeActivity on tab 4 and keeps the activity,
 * its content area and its query field in fields for the test to use. Typing changes the rows
 * shown, whose texts are compared in order. Tapping a row opens a page whose name shows in the
 * toolbar, and back or reselecting the tab returns to the results. row and firstEdit walk the view
 * tree, up to a list row and down to the first text field.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.roughike.bottombar.BottomBar;

import noisefeed.stub.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends AppTestSupport {

    private HomeActivity home;
    private View content;
    private EditText field;

    /** Home's Search tab, its query field and its content area. */
    private void openSearch() throws Exception {
        signIn();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((BottomBar) home.findViewById(R.id.bottomBar)).getTabAtPosition(4).performClick();
        content = home.findViewById(R.id.contentContainer);
        // The query field sits somewhere inside the search view, so it is found by a search of the
        // tree, not by id.
        field = firstEdit(home.findViewById(R.id.search_view));
    }

    @Test
    public void typingAutocompletesAndRowsOpenTheirPages() throws Exception {
        openSearch();
        View toolbar = home.findViewById(R.id.toolbar);
        field.setText("ital");
        // The first row echoes the query as a hashtag; the other rows are matches, in section
        // order.
        waitFor(() -> texts(content).equals(Arrays.asList("#ital", "Italy", "Coppa Italia", "Italy National Team")));
        row(findText(content, "Italy")).performClick();
        waitFor(() -> findText(content, "News from Italy") != null && texts(toolbar).contains(" > Italy"));

        // Back returns to the results, which still hold the rows of the last query.
        home.onBackPressed();
        waitFor(() -> texts(content).equals(Arrays.asList("#ital", "Italy", "Coppa Italia", "Italy National Team")));
        field.setText("");
        waitFor(() -> texts(content).isEmpty());
        field.setText("derby");
        waitFor(() -> texts(content).equals(Arrays.asList("#derby")));
        row(findText(content, "#derby")).performClick();
        // A hashtag row opens that tag's feed, and the toolbar names the tag without its # sign.
        waitFor(() -> findText(content, "Aurora win the #derby in the last minute") != null && texts(toolbar).contains(" > derby"));

        ((BottomBar) home.findViewById(R.id.bottomBar)).getTabAtPosition(4).performClick(); // reselected: back to the search
        waitFor(() -> texts(content).equals(Arrays.asList("#derby")) && !texts(toolbar).contains(" > derby"));
        field.setText("lumen");
        waitFor(() -> texts(content).equals(Arrays.asList("#lumen", "Sporting Lumen")));
        // the query reaches the server whole, "&" and all: no team is called that
        field.setText("Aurora & Lumen");
        waitFor(() -> texts(content).equals(Arrays.asList("#Aurora & Lumen")));

        // a failed search ends the refresh spinner and says so
        BackendStub.stop();
        field.setText("aurora");
        waitForServerErrorToast();
        assertFalse(((UltimateRecyclerView) content.findViewById(R.id.recyclerview)).mSwipeRefreshLayout.isRefreshing());
    }

    @Test
    public void rowsAreSectionedByType() throws Exception {
        openSearch();
        field.setText("ital");
        waitFor(() -> findText(content, "Italy National Team") != null);
        // The inner RecyclerView of the wrapper list; it carries the sticky header decoration as
        // its first item decoration.
        RecyclerView list = ((UltimateRecyclerView) content.findViewById(R.id.recyclerview)).mRecyclerView;
        StickyRecyclerHeadersDecoration headers = (StickyRecyclerHeadersDecoration) list.getItemDecorationAt(0);
        List<String> sections = new ArrayList<>();
        // A header is read for every row, so a section with several rows would add its title once
        // per row. Here each of the four rows sits in a section of its own, giving four titles.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            sections.addAll(texts(headers.getHeaderView(list, i)));
        }
        assertEquals(Arrays.asList("Hashtags", "Countries", "Competitions", "National teams"), sections);
    }

    /** The list row holding the view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    /**
     * Depth-first, pre-order search: the view itself, then each child's subtree in order,
     * returning null when there is no EditText. Views that are not groups fail the loop's
     * instanceof test, so only ViewGroups are descended into.
     */
    static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}

package com.elvinor.wyscoutsocial.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The type ranking the Database and Favorites lists are sorted and sectioned by. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private static JSONObject row(String type, String label, String metaKey, String metaValue) throws Exception {
        JSONObject row = new JSONObject().put("type", type).put("label", label);
        return metaKey == null ? row : row.put("meta", new JSONObject().put(metaKey, metaValue));
    }

    private static List<String> labels(JSONArray array) throws Exception {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            labels.add(array.getJSONObject(i).getString("label"));
        }
        return labels;
    }

    @Test
    public void typeWeightRanksListedTypesAboveUnknownOnes() {
        assertEquals(100, AppUtils.getTypeWeight("continent"));
        assertEquals(81, AppUtils.getTypeWeight("x_family"));
        // x_team and x_player share the section of team and player
        assertEquals(AppUtils.getTypeWeight("team"), AppUtils.getTypeWeight("x_team"));
        assertEquals(AppUtils.getTypeWeight("player"), AppUtils.getTypeWeight("x_player"));
        assertEquals(50, AppUtils.getTypeWeight("hashtag"));
    }

    @Test
    public void sortByTypeThenByEachTypesKey() throws Exception {
        JSONArray input = new JSONArray()
                .put(row("hashtag", "#goal", null, null))
                .put(row("player", "Anna Zeta", "lastname", "Zeta"))
                .put(row("competition", "Cup", "display_ord", "10"))
                .put(row("x_coach", "Bob", null, null))
                .put(row("team", "AAA", "common_name", "Beta"))
                .put(row("player", "Zoe Alfa", "lastname", "Alfa"))
                .put(row("competition", "League", "display_ord", "2"))
                .put(row("x_coach", "Al", null, null))
                .put(row("team", "ZZZ", "common_name", "Alpha"))
                .put(row("continent", "Europe", null, null));
        String before = input.toString();
        // display_ord compares as a number, players by last name, teams by common name, others by label
        assertEquals(Arrays.asList("Europe", "League", "Cup", "ZZZ", "AAA", "Zoe Alfa", "Anna Zeta", "Al", "Bob", "#goal"),
                labels(AppUtils.sortJsonArray(input)));
        assertEquals(before, input.toString());

        // a display_ord that is no number stops the sort without losing rows
        JSONArray bad = new JSONArray().put(row("competition", "B", "display_ord", "x")).put(row("competition", "A", "display_ord", "1"));
        assertEquals(2, AppUtils.sortJsonArray(bad).length());
    }
}

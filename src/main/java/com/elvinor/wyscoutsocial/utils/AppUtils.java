/*
 * Static helpers used across the app: converting dp to pixels, reading and clearing a JSON access
 * token kept in TinyDB, looking up string resources by name, caching the screen width, restarting
 * the app, and ordering JSON entities by type. The ordering depends on typeOrder, a list filled on
 * first use in which each type's position is its rank. getTypeWeight and the comparator in
 * sortJsonArray both read that list, and each fills it first if it is empty. sortJsonArray passes
 * its comparator to sortJsonArrayBy, which copies the array, sorts the copy and returns a new
 * JSONArray.
 */
package com.elvinor.wyscoutsocial.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{

    /**
     * Screen width in pixels cached by getScreenWidth. A value of 0 means it has not been measured
     * yet, so setting it back to 0 forces a fresh read.
     */
    public static int cachedScreenWidth = 0;
    public static int sharedInt = 0;

    /**
     * Ranked type names, where an entry's index is its rank and lower indexes sort first. The list
     * stays empty until initTypeOrder runs on first use.
     */
    private static ArrayList<String> typeOrder = new ArrayList<>();

    public static float dpToPx(Context context, float valueInDp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density, so 16dp at density 2.0 gives 32.0px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    public static int dpToPxInt(Context context, int valueInDp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast truncates rather than rounds, so 3dp at density 1.5 is 4.5px and returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    public static String getAccessToken(Context context)
    {
        com.mukesh.tinydb.TinyDB tinyDB = new com.mukesh.tinydb.TinyDB(context);
        try {
            // The stored value is a JSON object. A null or empty string means no one is logged in,
            // and the method returns an empty token.
            if(tinyDB.getString("current_logged_token") != null && !tinyDB.getString("current_logged_token").equals("")) {
                JSONObject tokenInfo = new JSONObject(tinyDB.getString("current_logged_token"));
                // A JSON object without access_token falls through to the empty return below, and
                // so does malformed JSON once its exception is caught.
                if (tokenInfo.has("access_token")) {
                    return tokenInfo.getString("access_token");
                }
            } else {
                return "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static boolean hasLollipopApi() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static long getTypeWeight(String type) {
        // Only x_player and x_team lose their prefix, so they rank as player and team; every other
        // x_ type is looked up as written. For example, x_player becomes player at index 6 and
        // weighs 100 - 6 = 94. A null type throws from the switch.
        switch (type) {
            case "x_player":
                type = type.replace("x_", "");
                break;
            case "x_team":
                type = type.replace("x_", "");
                break;
        }

        if (typeOrder.size() == 0) {
            initTypeOrder();
        }
        // A higher weight means an earlier place in the order: continent at index 0 weighs 100,
        // and an unlisted type weighs 50.
        return 100 - getTypeIndex(type);
    }

    private static long getTypeIndex(String type) {
        if (typeOrder.contains(type)) {
            return typeOrder.indexOf(type);
        }

        // Unknown types get 50, which lies beyond the 20 listed indexes (0 to 19), so they rank
        // after every listed type.
        return 50;
    }

    /**
     * Appends without checking, so callers run it only while the list is empty. The order of the
     * list defines the ranking used by getTypeWeight and sortJsonArray.
     */
    private static void initTypeOrder() {
        typeOrder.add("continent");
        typeOrder.add("competition");
        typeOrder.add("country");
        typeOrder.add("team");
        typeOrder.add("x_national_team");
        typeOrder.add("x_team");
        typeOrder.add("player");
        typeOrder.add("self_player");
        typeOrder.add("x_coach");
        typeOrder.add("x_executive");
        typeOrder.add("x_agent");
        typeOrder.add("x_legend");
        typeOrder.add("x_old_players");
        typeOrder.add("x_business");
        typeOrder.add("x_press");
        typeOrder.add("x_newspaper");
        typeOrder.add("x_journalist");
        typeOrder.add("x_influencer");
        typeOrder.add("x_tv");
        typeOrder.add("x_family");
    }

    public static String getStringResource(Context context, String nameOfVariable) {
        try {
            Logger.log("REQ VALUE", "" + nameOfVariable);
            String package_ = context.getPackageName();
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws, which
            // sends control to the fallback below.
            int resId = context.getResources().getIdentifier(nameOfVariable , "string", package_);
            return context.getResources().getString(resId);
        } catch (Exception e) {
            Logger.log("NOISEFEED", "" + nameOfVariable + " " + e.getMessage());
            String package_ = context.getPackageName();
            // Any failure, including a missing name, returns the string resource named various
            // instead.
            int resId = context.getResources().getIdentifier("various" , "string", package_);
            return context.getResources().getString(resId);
        }
    }

    public static int getScreenWidth(Context context) {
        // The width is measured once. Later calls ignore their context and return the first width,
        // even if the display changes, until cachedScreenWidth is reset to 0.
        if (cachedScreenWidth > 0) {
            return cachedScreenWidth;
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        AppUtils.cachedScreenWidth = displayMetrics.widthPixels;
        return cachedScreenWidth;
    }

    public static JSONArray sortJsonArray(JSONArray jsonArray) {
        JSONArray sortedJsonArray;

        if (typeOrder.size() == 0) {
            initTypeOrder();
        }

        // Sorts by type rank first, with earlier-listed types first, and the branches below break
        // ties between equal ranks. Unlike getTypeWeight, this comparator strips no x_ prefix, so
        // x_team keeps its own index 5.
        sortedJsonArray = sortJsonArrayBy(jsonArray, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                try {
                    JSONObject jsonA = ((JSONObject)a);
                    JSONObject jsonB = ((JSONObject)b);

                    Long valA;
                    Long valB;

                    // If either entry lacks a type, the two compare equal, so the stable sort
                    // keeps their input order.
                    if (jsonA.has("type") && jsonB.has("type")) {

                        valA = 0L;
                        valB = 0L;
                        valA = 100 - getTypeIndex(jsonA.getString("type"));
                        valB = 100 - getTypeIndex(jsonB.getString("type"));

                        // The sign is inverted so that a higher weight sorts first. Comparing
                        // competition (99) with player (94) gives -1, which places the competition
                        // before the player.
                        int sign = valA < valB ? 1 : valA > valB ? -1 : 0;

                        if (sign == 0) {
                            if (jsonA.getString("type").equals("player") && jsonB.getString("type").equals("player")) {
                                if (jsonA.has("meta") && jsonA.getJSONObject("meta").has("lastname") && jsonB.has("meta") && jsonB.getJSONObject("meta").has("lastname")) {
                                    return jsonA.getJSONObject("meta").getString("lastname").compareTo(jsonB.getJSONObject("meta").getString("lastname"));
                                } else {
                                    return 0;
                                }
                            } else if (jsonA.getString("type").equals("competition") && jsonB.getString("type").equals("competition")) {
                                if (jsonA.has("meta") && jsonA.getJSONObject("meta").has("display_ord") && jsonB.has("meta") && jsonB.getJSONObject("meta").has("display_ord")) {
                                    // display_ord is compared as an integer, so 9 sorts before 10.
                                    // A non-numeric value throws NumberFormatException, which this
                                    // catch does not handle; the catch in sortJsonArrayBy does.
                                    return ((Integer)Integer.parseInt(jsonA.getJSONObject("meta").getString("display_ord"))).compareTo(Integer.parseInt(jsonB.getJSONObject("meta").getString("display_ord")));
                                } else {
                                    return 0;
                                }
                            } else if (jsonA.getString("type").equals("team") && jsonB.getString("type").equals("team")) {
                                if (jsonA.has("meta") && jsonA.getJSONObject("meta").has("common_name") && jsonB.has("meta") && jsonB.getJSONObject("meta").has("common_name")) {
                                    return jsonA.getJSONObject("meta").getString("common_name").compareTo(jsonB.getJSONObject("meta").getString("common_name"));
                                } else {
                                    return 0;
                                }
                            } else if (jsonA.has("label") && jsonB.has("label")){
                                return jsonA.getString("label").compareTo(jsonB.getString("label"));
                            } else {
                                return 0;
                            }
                        } else {
                            return sign;
                        }
                    } else {
                        return 0;
                    }

                } catch (JSONException e) {
                    // A JSONException from any getter ends in a tie through the return below.
                    e.printStackTrace();
                }
                return 0;
            }
        });

        return sortedJsonArray;
    }

    // define your own sort func
    public static JSONArray sortJsonArrayBy(JSONArray jsonArr, Comparator comparator) {
        JSONArray sortedJsonArray;
        // Copies the elements with opt, so the input array is left untouched and the result is a
        // new JSONArray.
        List jsonValues = new ArrayList(jsonArr.length());
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.opt(i));
        }

        try {
            // Collections.sort is stable, so entries the comparator ties keep their original
            // relative order.
            Collections.sort( jsonValues, comparator);
        } catch (Exception e) {
            // Any exception from the comparator, such as a ClassCastException on an element that
            // is not an object, is only printed. The list is still copied out in whatever order it
            // holds.
            e.printStackTrace();
        }

        sortedJsonArray = new JSONArray();
        for (Object json: jsonValues) {
            sortedJsonArray.put(json);
        }
        return sortedJsonArray;
    }

    public static boolean isLollipopOrAbove() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static void clearAccessToken (Context context) {
        com.mukesh.tinydb.TinyDB tinyDB = new com.mukesh.tinydb.TinyDB(context);
        // After this removal, getAccessToken returns an empty string.
        tinyDB.remove("current_logged_token");
    }

    public static void restartApp (Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName() );
        // start the launcher activity in a fresh task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}

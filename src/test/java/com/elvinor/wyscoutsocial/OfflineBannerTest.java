/*
 * Checks on the login screen that going offline shows the offline Snackbar and bottom padding on
 * the content's root view, and that coming back online hides both. connectivity fakes a network
 * change through Robolectric's ConnectivityManager shadow and the system broadcast. The
 * off-then-on cycle runs twice, so a second loss after recovery is covered too.
 */
package com.elvinor.wyscoutsocial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.elvinor.wyscoutsocial.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Losing connectivity shows the offline Snackbar and padding; regaining it hides them. */
public class OfflineBannerTest extends AppTestSupport {

    @Test
    public void offlineBannerFollowsConnectivity() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The padding is checked on the first child of the content frame, which is the layout the
        // activity set.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        for (int round = 0; round < 2; round++) {
            connectivity(activity, false);
            waitFor(() -> findText(decor, "You are offline") != null);
            // 47 dp converted to pixels and rounded: 47 px at density 1.0, 94 px at density 2.0.
            assertEquals(Math.round(47 * activity.getResources().getDisplayMetrics().density), root.getPaddingBottom());

            connectivity(activity, true);
            waitFor(() -> findText(decor, "You are offline") == null);
            // Recovery removes the padding entirely.
            assertEquals(0, root.getPaddingBottom());
        }
    }

    /** Sets the active network and sends the system's connectivity broadcast. */
    static void connectivity(Context context, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; connected uses a Wi-Fi network in the
        // CONNECTED state.
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        // Receivers get the broadcast through the main looper, which waitFor idles.
        context.sendBroadcast(intent);
    }
}

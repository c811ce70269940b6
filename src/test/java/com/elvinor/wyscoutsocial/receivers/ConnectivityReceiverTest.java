package com.elvinor.wyscoutsocial.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The receiver's branches: ignored broadcasts, connected, lost, unknown (state kept), listeners told at once. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityReceiver receiver = new ConnectivityReceiver();

    @Test
    public void reportsTheLastKnownStateToListeners() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        receiver.addListener(recorder(first));

        // Nothing known yet: no extras, or a network that is only connecting, tells nobody
        receive(NetworkInfo.State.CONNECTING, null);
        receive(NetworkInfo.State.CONNECTING, false);
        assertEquals(Arrays.asList(), first);

        receive(null, true);
        // A broadcast without extras is ignored; one with no verdict repeats the known state
        receive(NetworkInfo.State.CONNECTED, null);
        receive(NetworkInfo.State.CONNECTING, false);
        assertEquals(Arrays.asList("off", "off"), first);

        receive(NetworkInfo.State.CONNECTED, false);
        assertEquals(Arrays.asList("off", "off", "on"), first);

        // A new listener hears the known state at once; a removed one hears no more
        ConnectivityReceiver.ConnectivityListener late = recorder(second);
        receiver.addListener(late);
        receiver.removeListener(late);
        receive(null, true);
        assertEquals(Arrays.asList("on"), second);
        assertEquals(Arrays.asList("off", "off", "on", "off"), first);
    }

    /** Sets the active network (null: none) and delivers a connectivity broadcast (noConnectivity null: no extras). */
    private void receive(NetworkInfo.State state, Boolean noConnectivity) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(state == null ? null
                : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (noConnectivity != null) {
            intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity.booleanValue());
        }
        receiver.onReceive(context, intent);
    }

    private static ConnectivityReceiver.ConnectivityListener recorder(final List<String> events) {
        return new ConnectivityReceiver.ConnectivityListener() {
            @Override
            public void onConnected() {
                events.add("on");
            }

            @Override
            public void onDisconnected() {
                events.add("off");
            }
        };
    }
}

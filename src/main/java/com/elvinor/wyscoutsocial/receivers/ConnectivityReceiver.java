/*
 * Tracks the device's network state from connectivity broadcasts and relays it to registered
 * listeners. connected starts as null, meaning unknown, and listeners are called only once
 * onReceive has set it. A listener added later receives the last known state at once.
 */
package com.elvinor.wyscoutsocial.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityReceiver extends BroadcastReceiver {

	protected List<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();
	protected Boolean connected = null;

	private void notifyListeners() {
		for (ConnectivityListener listener : listeners) {
			notifyListener(listener);
		}
	}

	private void notifyListener(ConnectivityListener listener) {
		// A null state means no broadcast has decided connectivity yet, so nothing is reported;
		// null listeners stay in the list but are skipped here.
		if (connected == null || listener == null) {
			return;
		}
		if (connected) {
			listener.onConnected();
		} else {
			listener.onDisconnected();
		}
	}

	public void addListener(ConnectivityListener listener) {
		listeners.add(listener);
		notifyListener(listener);
	}

	public void removeListener(ConnectivityListener listener) {
		listeners.remove(listener);
	}

	public interface ConnectivityListener {
		void onConnected();

		void onDisconnected();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getExtras() == null)
			return;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getActiveNetworkInfo();

		// An active connected network sets true; otherwise the state turns false only if the
		// broadcast flags no connectivity, and in any other case it keeps its previous value.
		if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
			connected = true;
		} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
			connected = false;
		}
		// All listeners are called on every accepted broadcast, even when the state did not
		// change.
		notifyListeners();
	}
}

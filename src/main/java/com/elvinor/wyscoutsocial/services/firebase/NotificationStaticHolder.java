/*
 * Receives the delete broadcast of dismissed notifications and logs the id carried in
 * notification_id.
 */
package com.elvinor.wyscoutsocial.services.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.elvinor.wyscoutsocial.utils.Logger;

public class NotificationStaticHolder extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("NOISEFEED", "dismissed notification with id" + intent.getExtras().getInt("notification_id"));
        // Clears all of the app's notifications only when the dismiss_all extra is true; the
        // delete intent from MyFirebaseMessagingService carries only notification_id.
        if (intent.getBooleanExtra("dismiss_all", false)) {
            NotificationManagerCompat.from(context).cancelAll();
        }

    }
}

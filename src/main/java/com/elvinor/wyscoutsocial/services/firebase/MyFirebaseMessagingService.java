/*
 * Turns each incoming Firebase message into one notification per author, stacking that author's
 * unread texts under a title that shows their count. State lives in static maps shared by all
 * instances: unread texts by author and a stable notification id per author. Because of that
 * stable id, a new message from the same author replaces the earlier notification through the same
 * tag and id. Tapping opens HomeActivity with the tag, the author and the whole message as extras,
 * and dismissing broadcasts the author's id to NotificationStaticHolder. Token refreshes
 * unregister and then re-register the token with NoiseFeedApi.
 */
package com.elvinor.wyscoutsocial.services.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvinor.wyscoutsocial.R;
import com.elvinor.wyscoutsocial.activities.HomeActivity;
import com.elvinor.wyscoutsocial.api.NoiseFeedApi;
import com.elvinor.wyscoutsocial.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Extra keys set on the HomeActivity launch intent built in showNotification.
     */
    public static String starredPushExtra = "STARRED_PUSH";
    public static String starredPushTagExtra = "STARRED_PUSH_TAG";
    public static String starredPushAuthorExtra = "STARRED_PUSH_AUTHOR";
    public static String remoteMessageExtra = "REMOTEMESSAGE";

    /**
     * Keyed by the payload's author field; entries are never removed, only emptied by clearUnread,
     * so a list's size is the count shown in the title.
     */
    private static HashMap<String, ArrayList<String>> unreadMessagesByAuthor = new HashMap<>();
    private static HashMap<String, Integer> notificationIdsByAuthor = new HashMap<>();

    /**
     * Last id handed out by notificationIdFor; ids start at 1 and grow by one for each new author.
     */
    private static int notificationCounter = 0;

    private PendingIntent createPendingIntent(Context context, int notificationId) {
        Intent dismissIntent = new Intent(context, NotificationStaticHolder.class);
        dismissIntent.putExtra("notification_id", notificationId);
        // Using the notification id as request code keeps one delete PendingIntent per author;
        // with flags 0, a repeat for the same id reuses the existing one, whose extra already
        // holds that id.
        return PendingIntent.getBroadcast(this,notificationId,dismissIntent,0);
    }

    public static void registerPushToken(Context context, final String token) {

        // Registration is chained inside the unregister success callback, so it only runs after
        // the server confirms the removal; failures of either call are dropped without retry.
        NoiseFeedApi.unregisterPush(token, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log("NOISEFEED", "push token unregistered on server\n" + response);
                NoiseFeedApi.registerPush(token, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("NOISEFEED", "push token registered on server\n" + response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

    }

    private void showNotification(final RemoteMessage remoteMessage) {
        synchronized (this) {

            ArrayList<String> notificationValues = new ArrayList<>();
            for (Object key : remoteMessage.getData().keySet()) {
                notificationValues.add(String.valueOf(remoteMessage.getData().get(key)));
            }

            String authorName = remoteMessage.getData().get("author");
            // The same author always maps to the same id, so notify below replaces the author's
            // notification instead of adding another.
            int currentId = notificationIdFor(authorName);

            long notificationTime = Calendar.getInstance().getTimeInMillis();
            int requestId = Long.valueOf(notificationTime).intValue();

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // Strips the "[author] " prefix before storing: for author Ann, "[Ann] hi" is stored
            // as "hi", while text without that exact prefix is kept whole.
            if (unreadMessagesByAuthor.containsKey(authorName)) {
                unreadMessagesByAuthor.get(authorName).add(remoteMessage.getData().get("message").replace("[" + remoteMessage.getData().get("author") + "] ", ""));
            } else {
                ArrayList<String> firstMessage = new ArrayList<>();
                firstMessage.add(remoteMessage.getData().get("message").replace("[" + remoteMessage.getData().get("author") + "] ", ""));
                unreadMessagesByAuthor.put(authorName, firstMessage);
            }

            Intent intentPush = new Intent(MyFirebaseMessagingService.this, HomeActivity.class);
            intentPush.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentPush.putExtra(starredPushExtra, true);
            intentPush.putExtra(starredPushTagExtra, remoteMessage.getData().get("tag"));
            intentPush.putExtra(starredPushAuthorExtra, remoteMessage.getData().get("author"));
            intentPush.putExtra(remoteMessageExtra, remoteMessage);

            // The request code is the current time truncated to int, giving each tap intent its
            // own PendingIntent; FLAG_ONE_SHOT lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, (int) System.currentTimeMillis(),intentPush, PendingIntent.FLAG_ONE_SHOT);

            Bitmap bmp = null;

            try {
                // Blocks this thread until Glide delivers a 150 by 150 bitmap of author_image; if
                // loading fails or is interrupted, the exception is printed and bmp stays null,
                // leaving the notification without a large icon.
                bmp = Glide.with(this).load(remoteMessage.getData().get("author_image")).asBitmap().into(150, 150).get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            // {num} is replaced by the unread count, so with three stored messages it becomes 3.
            style.setBigContentTitle("Noisefeed | " + authorName + " " + getResources().getString(R.string.new_messages).replace("{num}",""+unreadMessagesByAuthor.get(authorName).size()));

            NotificationCompat.Builder notificationBuilder = null;

            // The channel id is set only on API 26 and above; older versions have no channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_noisefeed_logo_white)
                        .setContentTitle("Noisefeed | " + authorName + " " + getResources().getString(R.string.new_messages).replace("{num}",""+unreadMessagesByAuthor.get(authorName).size()))
                        .setWhen(notificationTime)
                        .setLargeIcon(bmp)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setStyle(style)
                        .setShowWhen(true)
                        .setGroup("group_starred")
                        .setDeleteIntent(createPendingIntent(MyFirebaseMessagingService.this, currentId))
                        .setSound(defaultRingtone)
                        .setChannelId(getString(R.string.channel_noisefeed));
            } else {
                notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_noisefeed_logo_white)
                        .setContentTitle("Noisefeed | " + authorName + " " + getResources().getString(R.string.new_messages).replace("{num}",""+unreadMessagesByAuthor.get(authorName).size()))
                        .setWhen(notificationTime)
                        .setLargeIcon(bmp)
                        .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setStyle(style)
                        .setShowWhen(true)
                        .setGroup("group_starred")
                        .setDeleteIntent(createPendingIntent(MyFirebaseMessagingService.this, currentId))
                        .setSound(defaultRingtone);
            }

            // pendingIntent and setAutoCancel(true) are applied after the branch, so both API levels get them.
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setAutoCancel(true);

            String singleMessage = remoteMessage.getData().get("message").replace("[" + remoteMessage.getData().get("author") + "] ", "");

            notificationBuilder.setContentText(singleMessage);

            // Overrides the title set in the builder: a single unread message uses the new_message
            // string without a count, and two or more keep the counted new_messages text.
            if (unreadMessagesByAuthor.get(authorName).size() > 1) {
                notificationBuilder.setContentTitle("Noisefeed | " + authorName + " " + getResources().getString(R.string.new_messages).replace("{num}",""+unreadMessagesByAuthor.get(authorName).size()));
            } else {
                notificationBuilder.setContentTitle("Noisefeed | " + authorName + " " + getResources().getString(R.string.new_message));
            }

            String messages = "";
            // Each text is followed by a newline, so two messages "a" and "b" give "a\nb\n" as the
            // expanded body.
            for (String message : unreadMessagesByAuthor.get(authorName)) {
                messages += message + "\n";
            }

            // The style object was already handed to the builder, so setting its text here still
            // takes effect because build runs afterwards.
            style.bigText(messages);

            if (notificationBuilder != null) {
                // The channel is created right before every notify, so it exists the first time a
                // notification is posted on API 26 and above.
                createChannel(notificationManager);
                // Tag plus id identify the notification, so reposting with the same pair updates
                // the author's existing one.
                notificationManager.notify(authorName, currentId, notificationBuilder.build());
            }

        }
    }

    public static void clearUnread(String author) {
        if (unreadMessagesByAuthor.containsKey(author)) {
            // Keeps the author's entry but empties it, so the next message restarts the count at
            // one.
            unreadMessagesByAuthor.get(author).clear();
        }
    }

    /**
     * HashMap accepts a null key, so messages without an author share a single id too.
     */
    private static int notificationIdFor(String author) {
        if (notificationIdsByAuthor.containsKey(author)) {
            return notificationIdsByAuthor.get(author);
        } else {

            // Ids last only as long as the process, since both the counter and the map are static
            // memory.
            notificationCounter++;

            int currentId = notificationCounter;
            notificationIdsByAuthor.put(author, currentId);
            return currentId;
        }
    }

    private void sendTokenToServer(final String token) {
        NoiseFeedApi.unregisterPush(token, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.log("NOISEFEED", "push token unregistered on server\n" + response);
                NoiseFeedApi.registerPush(token, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("NOISEFEED", "push token registered on server\n" + response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    public void createChannel(NotificationManager notificationManager) {
        // The same string serves as both the channel id and the user-visible name.
        String channelId = getString(R.string.channel_noisefeed);
        String channelDescription = getString(R.string.channel_noisefeed);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String push_notification = "Push Notification";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
            notificationChannel.setDescription(push_notification + " " + getString(R.string.app_name));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds: a 100 ms delay, then 50
            // ms of vibration, a 100 ms pause, 50 ms of vibration and a final 100 ms pause.
            notificationChannel.setVibrationPattern(new long[]{100, 50, 100, 50, 100});
            // Creating a channel whose id already exists does not add a duplicate, so calling this
            // before each notification is allowed.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.log("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.log("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Logger.log("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Every message reaches showNotification, whether or not it has a data or a notification
        // payload.
        showNotification(remoteMessage);

    }

    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService", "Refreshed token");
        Logger.log("MyFirebaseMsgService", "Refreshed token");
        // Each new token goes through the same unregister-then-register sequence as
        // registerPushToken.
        sendTokenToServer(token);
    }
}

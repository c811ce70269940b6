// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the served client needs
// Google's push server, which can't be reached here). Whoever delivers pushes starts the service:
// an intent with action "com.google.firebase.messaging.NEW_TOKEN" and extra "token" goes to
// onNewToken, any other intent with extras (the push system's is "com.google.android.c2dm.intent.RECEIVE")
// is a message made of those extras (see RemoteMessage) and goes to onMessageReceived. Both run on
// a worker thread, one at a time; subclasses override them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(() -> {
            if (intent != null && "com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if (intent != null && intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Holds process-wide objects for the rest of the app. onCreate stores the application instance,
 * one ConnectivityReceiver and the LocalDatabase in static fields that the static getters return,
 * and the getters return null until onCreate has run. It also fetches the install's push token
 * from Firebase and passes it to MyFirebaseMessagingService.registerPushToken, each time
 * onHomeCreated is called.
 */
package com.elvinor.wyscoutsocial.application;

import android.app.Application;
import android.graphics.Typeface;

import com.elvinor.wyscoutsocial.database.LocalDatabase;
import com.elvinor.wyscoutsocial.receivers.ConnectivityReceiver;
import com.elvinor.wyscoutsocial.services.firebase.MyFirebaseMessagingService;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

/**
 * The application: holds the connectivity receiver the activities share, the local cache and the
 * app's typefaces.
 */
public class NoiseFeedApplication extends Application {

    /**
     * Static typefaces, created when the class loads, before onCreate; the input and regular faces
     * have the same family and style.
     */
    public static Typeface inputTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
    public static Typeface buttonTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static Typeface regularFont = Typeface.create("sans-serif", Typeface.NORMAL);
    public static Typeface mediumFont = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static Typeface boldFont = Typeface.create("sans-serif", Typeface.BOLD);

    private static NoiseFeedApplication instance;
    private static ConnectivityReceiver connectivityReceiver;
    private static LocalDatabase localDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code reached from the following lines can already call getInstance.
        instance = this;
        connectivityReceiver = new ConnectivityReceiver();
        localDatabase = new LocalDatabase(this);
    }

    public static NoiseFeedApplication getInstance() {
        return instance;
    }

    public static ConnectivityReceiver getConnectivityReceiver() {
        return connectivityReceiver;
    }

    public static LocalDatabase getLocalDatabase() {
        return localDatabase;
    }

    /**
     * Sends this install's push token to the server.
     */
    public void registerFcmToken() {
        // Only success is handled: if the token can't be fetched, nothing is registered and no
        // error is reported.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                // NoiseFeedApplication.this is the context passed on, and it outlives any
                // activity.
                MyFirebaseMessagingService.registerPushToken(NoiseFeedApplication.this, result.getToken());
            }
        });
    }

    /**
     * A signed-in user opened Home: the server gets this install's push token again.
     */
    public void onHomeCreated() {
        registerFcmToken();
    }
}

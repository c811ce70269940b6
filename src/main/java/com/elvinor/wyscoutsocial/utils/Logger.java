/*
 * Writes the app's messages to the Android system log under the caller's tag, at info, debug or
 * error level.
 */
package com.elvinor.wyscoutsocial.utils;

import android.util.Log;

/**
 * The app's log lines, written to the system log under the given tag.
 */
public class Logger {

    public static void log(String tag, String message) {
        // String.valueOf turns a null message into "null", so the log call always gets text.
        Log.i(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}

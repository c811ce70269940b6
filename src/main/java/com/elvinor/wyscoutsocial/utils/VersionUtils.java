/*
 * Reports whether the device runs Android 5.0 (API 21) or newer.
 */
package com.elvinor.wyscoutsocial.utils;

import android.os.Build;

public class VersionUtils {

    public static boolean isLollipopOrAbove() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}

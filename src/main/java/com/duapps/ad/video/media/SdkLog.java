/*
 * Debug logs go to Log.d only while VideoAdSdk reports debug mode, checked on every call; errors
 * are always logged with their throwable.
 */
package com.duapps.ad.video.media;

import android.util.Log;

import com.duapps.ad.video.core.VideoAdSdk;

/**
 * Logging that speaks only in debug mode.
 */
public class SdkLog {

    public static boolean isDebug() {
        return VideoAdSdk.isDebug();
    }

    public static void log(String tag, String msg) {
        if (isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}

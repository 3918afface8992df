/*
 * Answers connectivity questions from the active network and counts a network only once it is
 * connected, so a network that is still connecting reads as no network and type -1.
 */
package com.duapps.ad.video.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    private static NetworkInfo active(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return active(context) != null;
    }

    /**
     * ConnectivityManager's type of the active network (1 = wifi), or -1 when none.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = active(context);
        return info == null ? -1 : info.getType();
    }
}

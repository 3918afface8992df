package com.welriren.impl.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welriren.MntBroadcastReceiver;
import com.welriren.impl.AdConstants;

public final class Base64Encoder {

    /**
     * Not a working decoder: hands the stored form back, so callers compare stored forms.
     */
    public static String decode(String s) {
        return s;
    }

    /**
     * Whether the host's manifest already declares MntBroadcastReceiver.
     */
    public static boolean hasReceiver(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS);
            if (info.receivers != null) {
                for (ActivityInfo receiver : info.receivers) {
                    if (MntBroadcastReceiver.class.getName().equals(receiver.name)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /** Package name and SDK version, for the init log line. */
    public static String getLogInfo(Context context) {
        return context.getPackageName() + ", sdk " + AdConstants.SDK_VERSION;
    }
}

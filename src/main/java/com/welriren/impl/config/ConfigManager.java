package com.welriren.impl.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welriren.impl.AdConstants;
import com.welriren.impl.common.SdkSettings;
import com.welriren.impl.common.SettingKey;

/**
 * The saved settings, loaded for the request and report code.
 */
public final class ConfigManager {

    public static String appKey;

    public static String channel;

    public static String serverUrl = AdConstants.AD_SERVER;

    public static void init(Context context) {
        SharedPreferences prefs = SdkSettings.prefs(context);
        appKey = prefs.getString(SettingKey.APP_KEY, "");
        channel = prefs.getString(SettingKey.CHANNEL, "");
        serverUrl = prefs.getString(SettingKey.SERVER, AdConstants.AD_SERVER);
    }
}

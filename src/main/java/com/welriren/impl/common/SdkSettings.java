package com.welriren.impl.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.welriren.MntAdConfig;
import com.welriren.impl.AdConstants;

/**
 * The SDK's saved settings.
 */
public final class SdkSettings {

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SettingKey.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String appKey, MntAdConfig config) {
        prefs(context).edit().putString(SettingKey.APP_KEY, appKey)
                .putString(SettingKey.CHANNEL, config == null ? null : config.getChannel())
                .putString(SettingKey.SERVER, config == null ? AdConstants.AD_SERVER : config.getServerUrl())
                .apply();
    }

    public static String getSavedAppKey(Context context) {
        return prefs(context).getString(SettingKey.APP_KEY, null);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}

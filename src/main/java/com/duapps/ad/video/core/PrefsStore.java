/*
 * Static front over one SharedPreferences instance that the SDK's init installs through setPrefs.
 * Every getter and putter reaches it through getPrefs, so any call made before installation throws
 * IllegalStateException rather than returning a default. Writes use apply, which updates memory at
 * once and persists in the background.
 */
package com.duapps.ad.video.core;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * 封装SharedPreferences
 */
public class PrefsStore {
    private static final String TAG = PrefsStore.class.getSimpleName();
    /**
     * Shared by all callers; stays null until setPrefs runs.
     */
    private static SharedPreferences prefs;


    /**
     * Falls back to Log.DEBUG when the key has never been stored.
     */
    public static int getLogLevel() {
        return getInt("key_vsdk_log_pt", Log.DEBUG);
    }

    public static int getInt(String key, int defaultValue){
        return  getPrefs().getInt(key, defaultValue);
    }

    /**
     * Package-private so only code in this package, such as VideoAdSdk.init, can install the
     * store.
     */
    static void setPrefs(SharedPreferences prefs){
        PrefsStore.prefs = prefs;
    }

    public static void putLong(String key,long value){
       SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String key,String value){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(String key,boolean value){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static long getLong(String key, long defaultValue){
        return getPrefs().getLong(key, defaultValue);
    }

    private static SharedPreferences getPrefs() {
        if(prefs == null){
            Log.e("ERROR", "DuVideoAdSDK  is not initialized!");
            Log.e("ERROR", "DuVideoAdSDK  is not initialized!");
            throw new IllegalStateException("DuVideoAd is not initialized!");
        }else{
            return prefs;
        }
    }

    public static String getString(String key, String defaultValue){
        return getPrefs().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue){
        return getPrefs().getBoolean(key, defaultValue);
    }
}

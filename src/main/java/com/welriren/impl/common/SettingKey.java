package com.welriren.impl.common;

/**
 * Preference keys.
 */
public final class SettingKey {

    public static final String PREFS_NAME = "mnt_sdk_settings";

    public static final String APP_KEY = "app_key";

    public static final String CHANNEL = "channel";

    public static final String SERVER = "server";

    /** Stored form of the reserved app key (opaque token). */
    public static final String RESERVED_APP_KEY = "Xq7RzK2mVb0tLw9YcN4dHs==";
}

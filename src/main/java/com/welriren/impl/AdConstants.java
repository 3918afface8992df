package com.welriren.impl;

/**
 * Constants of the ads SDK.
 */
public final class AdConstants {

    /** Finds any character other than letters, digits, '_', '-' and '.'. */
    public static final String CHANNEL_PATTERN = "[^A-Za-z0-9_\\-.]";

    public static final String INVALID_CHANNEL_MESSAGE = "Invalid channel: use only letters, digits, '_', '-' and '.'";

    public static final String EMPTY_APP_KEY_MESSAGE = "The app key must not be empty";

    public static final String RECEIVER_DATA_SCHEME = "package";

    public static final String LOG_TAG = "MntSdk";

    public static final String LOG_MESSAGE = "init: ";

    public static final String RESERVED_KEY_LOG_TAG = "MntSdkTest";

    public static final String RESERVED_KEY_LOG_MESSAGE = "init with the reserved key: ";

    public static final String INIT_TOAST_PREFIX = "Mnt SDK version ";

    public static final String SDK_VERSION = "140";

    /** The image cache file name; read and write use this one format. */
    public static final String IMAGE_CACHE_READ_FORMAT = "mnt_img_%d.png";

    public static final String IMAGE_CACHE_WRITE_FORMAT = IMAGE_CACHE_READ_FORMAT;

    public static final String IMAGE_REQUEST_METHOD = "GET";

    /** Placeholder of the ad server's base address; MntAdConfig points runs at the real one. */
    public static final String AD_SERVER = "http://ad-server.invalid";

    public static final String AD_PATH = "/ad";

    public static final String REPORT_PATH = "/report";

    public static final String RECORD_FILE = "mnt_records.txt";
}

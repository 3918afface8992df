package com.welriren;

public class AdError {

    public static final int NETWORK_ERROR = 1000;

    public static final int IMAGE_ERROR = 1001;

    public static final int UNKNOWN_TYPE = 1002;

    /** The error code: one of the above, or the ad server's HTTP status. */
    public final int code;

    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}

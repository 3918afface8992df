package com.welriren.impl;

import android.content.Intent;

/**
 * Broadcast actions the package receiver listens to.
 */
public final class ActionNames {

    public static final String RECEIVER_ACTION = Intent.ACTION_PACKAGE_ADDED;

    public static final String RECEIVER_EXTRA_ACTION = Intent.ACTION_PACKAGE_REMOVED;
}

package com.welriren;

import android.content.Context;

/**
 * A rectangle banner ad view, 300x250 dp.
 */
public class MntRectangleBanner extends MntBanner {

    public MntRectangleBanner(Context context, MntBuild build) {
        super(context, build, 300, 250);
    }
}

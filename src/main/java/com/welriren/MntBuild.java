package com.welriren;

import android.content.Context;

/**
 * An ad request: the placement, its listener and, once answered, the ad.
 */
public class MntBuild {

    public Context mContext;

    public String mPlacementId;

    public IAdListener mAdListener;

    /** The ad the server answered with. */
    public Ad mAd;

    public MntBuild(Context context, String placementId, IAdListener listener) {
        mContext = context;
        mPlacementId = placementId;
        mAdListener = listener;
    }

    public Context getContext() {
        return mContext;
    }
}

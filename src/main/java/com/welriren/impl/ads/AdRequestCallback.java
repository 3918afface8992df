package com.welriren.impl.ads;

import com.welriren.Ad;
import com.welriren.AdError;
import com.welriren.MntBuild;

/**
 * Keeps the answered ad in the build and loads it by its type.
 */
public final class AdRequestCallback {

    private final MntBuild build;

    public AdRequestCallback(MntBuild build) {
        this.build = build;
    }

    public void onLoaded(Ad ad) {
        build.mAd = ad;
        switch (ad.type) {
            case "banner":
                AdManager.loadBanner(build);
                break;
            case "rectangle":
                AdManager.loadRectangleBanner(build);
                break;
            case "interstitial":
                AdManager.loadInterstitial(build);
                break;
            case "native":
                AdManager.loadNativeAd(build);
                break;
            default:
                onFailed(new AdError(AdError.UNKNOWN_TYPE, "unknown ad type " + ad.type));
        }
    }

    public void onFailed(AdError error) {
        if (build.mAdListener != null) {
            build.mAdListener.onAdError(error);
        }
    }
}

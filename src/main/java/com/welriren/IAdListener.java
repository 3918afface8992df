package com.welriren;

/**
 * The host's listener of an ad request and of the loaded ad.
 */
public interface IAdListener {

    void onAdClicked();

    void onAdClosed();

    void onAdError(AdError adError);

    /** Gets the loaded MntBanner, MntRectangleBanner, MntInterstitial or native Ad. */
    void onAdLoadFinish(Object obj);

    void onAdShowed();
}

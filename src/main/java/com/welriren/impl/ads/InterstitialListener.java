/*
 * Passes interstitial events on to the caller's listener when one is set. onAdLoadFinish swaps the
 * reported object for the MntInterstitial held here, so the caller gets the ad it can show.
 */
package com.welriren.impl.ads;

import com.welriren.AdError;
import com.welriren.IAdListener;
import com.welriren.MntInterstitial;

final class InterstitialListener implements IAdListener {

    private IAdListener delegate;

    private MntInterstitial interstitial;

    InterstitialListener(IAdListener delegate, MntInterstitial interstitial) {
        this.delegate = delegate;
        this.interstitial = interstitial;
    }

    @Override
    public void onAdClicked() {
        if (delegate != null) {
            delegate.onAdClicked();
        }
    }

    @Override
    public void onAdClosed() {
        if (delegate != null) {
            delegate.onAdClosed();
        }
    }

    @Override
    public void onAdError(AdError adError) {
        if (delegate != null) {
            delegate.onAdError(adError);
        }
    }

    /**
     * Whatever the interstitial passes is discarded in favour of the stored instance.
     */
    @Override
    public void onAdLoadFinish(Object obj) {
        if (delegate != null) {
            delegate.onAdLoadFinish(interstitial);
        }
    }

    @Override
    public void onAdShowed() {
        if (delegate != null) {
            delegate.onAdShowed();
        }
    }

}

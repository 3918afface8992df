/*
 * Forwards each banner event to the caller's listener and does nothing when no listener was given.
 * Load completion reports the MntBanner held here rather than the object the banner passed.
 */
package com.welriren.impl.ads;

import com.welriren.AdError;
import com.welriren.IAdListener;
import com.welriren.MntBanner;

final class BannerListener implements IAdListener {
    private IAdListener delegate;

    private MntBanner banner;

    BannerListener(IAdListener delegate, MntBanner banner) {
        this.delegate = delegate;
        this.banner = banner;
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
     * The argument is ignored, so the caller always gets the same banner instance it can show.
     */
    @Override
    public void onAdLoadFinish(Object obj) {
        if (delegate != null) {
            delegate.onAdLoadFinish(banner);
        }
    }

    @Override
    public void onAdShowed() {
        if (delegate != null) {
            delegate.onAdShowed();
        }
    }

}

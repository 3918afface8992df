/*
 * Relays rectangle banner events to the caller's listener, and a null listener makes every event a
 * no-op. Completion reports the MntRectangleBanner held here in place of the object the banner
 * passed.
 */
package com.welriren.impl.ads;

import com.welriren.AdError;
import com.welriren.IAdListener;
import com.welriren.MntRectangleBanner;

final class RectangleBannerListener implements IAdListener {
    private IAdListener delegate;

    private MntRectangleBanner banner;

    RectangleBannerListener(IAdListener delegate, MntRectangleBanner banner) {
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
     * The stored banner replaces the argument, so the caller receives the view to add.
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

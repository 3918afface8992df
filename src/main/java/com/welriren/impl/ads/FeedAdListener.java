/*
 * Turns NativeAdLoader's list-based callbacks into IAdListener calls. The listener must be
 * non-null, because it is called without a check.
 */
package com.welriren.impl.ads;

import com.welriren.Ad;
import com.welriren.AdError;
import com.welriren.IAdListener;
import com.welriren.impl.NativeAdLoader;
import com.welriren.listener.AdLoadListener;

import java.util.List;

final class FeedAdListener implements AdLoadListener {

    private IAdListener listener;

    private NativeAdLoader loader;

    FeedAdListener(IAdListener listener, NativeAdLoader loader) {
        this.listener = listener;
        this.loader = loader;
    }

    @Override
    public void onAdClicked() {
        listener.onAdClicked();
    }

    @Override
    public void onAdError(AdError adError) {
        listener.onAdError(adError);
    }

    /**
     * The loaded list is ignored and the loader's nativeAd field is reported instead.
     */
    @Override
    public void onAdLoadFinish(List<Ad> list) {
        listener.onAdLoadFinish(loader.nativeAd);
    }

    @Override
    public void onAdShowed() {
        listener.onAdShowed();
    }

}

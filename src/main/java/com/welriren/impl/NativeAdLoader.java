package com.welriren.impl;

import android.content.Context;

import com.welriren.Ad;
import com.welriren.AdError;
import com.welriren.MntBuild;
import com.welriren.impl.image.ImageLoadTask;
import com.welriren.impl.load.ImageLoadCallback;
import com.welriren.listener.AdLoadListener;

import java.util.Collections;

/**
 * Loads a native ad: preloads its image, then hands the Ad to the listener.
 */
public final class NativeAdLoader {

    public AdLoadListener listener;

    public Ad nativeAd;

    private final Context context;

    public NativeAdLoader(Context context) {
        this.context = context;
    }

    public void load(MntBuild build) {
        nativeAd = build.mAd;
        nativeAd.listener = listener;
        new ImageLoadTask(context, nativeAd.image, new ImageLoadCallback() {
            @Override
            public void onLoaded(Object result) {
                listener.onAdLoadFinish(Collections.singletonList(nativeAd));
            }

            @Override
            public void onFailed() {
                listener.onAdError(new AdError(AdError.IMAGE_ERROR, "image load failed"));
            }
        }).execute();
    }
}

// Stand-in for the native-ad service SDK (com.duapps.ad), not rebuilt here.
package com.duapps.ad;

import com.duapps.ad.entity.strategy.NativeAd;

public interface DuAdDataCallBack {
    void onAdClick();

    void onAdError(AdError error);

    void onAdLoaded(NativeAd nativeAd);
}

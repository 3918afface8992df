// Stand-in for the native-ad service SDK (com.duapps.ad), not rebuilt here.
package com.duapps.ad.list;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;

import java.util.List;

public interface AdListArrivalListener {
    void onAdError(AdError error);

    void onAdLoaded(List<NativeAd> ads);
}

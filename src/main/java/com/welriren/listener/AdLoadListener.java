package com.welriren.listener;

import com.welriren.Ad;
import com.welriren.AdError;

import java.util.List;

/**
 * Listener of native ads.
 */
public interface AdLoadListener {

    void onAdClicked();

    void onAdError(AdError adError);

    void onAdLoadFinish(List<Ad> list);

    void onAdShowed();
}

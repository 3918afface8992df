/*
 * Callbacks the host supplies. The SDK calls them for stats events, extra request parameters,
 * placement ids, ad lists and the preferences it stores in; ad lists are delivered through the
 * listener, not returned.
 */
package com.duapps.ad.video.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.list.AdListArrivalListener;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Supplied by the host app through VideoAdSdk.init: events, extra request params, placements, ads
 * and the SDK's preferences.
 */
public interface AdProvider {
    void reportEvent(Context context, String key, String value);

    void reportEvent(Context context, String key);

    List<NameValuePair> getExtraParams(Context context);

    List<String> getPlacementIds(Context context, int pid, String tpid);

    void loadAds(Context context, int pid, int pageNum, AdListArrivalListener listener, int from);

    SharedPreferences getSharedPreferences(Context context);
}

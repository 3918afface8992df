// Stand-in for the native-ad service SDK (com.duapps.ad): a native ad built from its data.
package com.duapps.ad.entity.strategy;

import android.view.View;

import com.duapps.ad.DuAdDataCallBack;

public class NativeAd {
    private final String id;
    private final String title;
    private final String body;
    private final String callToAction;
    private final VideoController controller;
    /** Told of clicks on the registered view. */
    private DuAdDataCallBack callback;
    private View view;
    public String iconUrl;
    public String coverImageUrl;
    public String socialContext;
    public String source;
    public float starRating;

    public NativeAd(String id, String title, String body, String callToAction, String videoId,
                    String videoUrl, int keyMillis) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.controller = new VideoController(videoId, videoUrl, keyMillis);
    }

    public static class VideoController {
        private final String videoId;
        private final String videoUrl;
        private final int keyMillis;

        VideoController(String videoId, String videoUrl, int keyMillis) {
            this.videoId = videoId;
            this.videoUrl = videoUrl;
            this.keyMillis = keyMillis;
        }

        public int getKeyMillis() {
            return keyMillis;
        }

        @Override
        public String toString() {
            return videoId + "$$%" + videoUrl;
        }
    }

    public VideoController getVideoController() {
        return controller;
    }

    public String getId() {
        return id;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdBody() {
        return body;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public String getAdIconUrl() {
        return iconUrl;
    }

    public String getAdCoverImageUrl() {
        return coverImageUrl;
    }

    public String getAdSocialContext() {
        return socialContext;
    }

    public String getAdSource() {
        return source;
    }

    public float getAdStarRating() {
        return starRating;
    }

    public void registerViewForInteraction(View view) {
        this.view = view;
        view.setOnClickListener(v -> {
            if (callback != null) {
                callback.onAdClick();
            }
        });
    }

    public void unregisterView() {
        if (view != null) {
            view.setOnClickListener(null);
            view = null;
        }
    }

    public void destroy() {
        unregisterView();
        callback = null;
    }
}

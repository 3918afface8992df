/*
 * Holds two fixed flags handed to the host when an ad screen closes: whether the video played to
 * the end, and whether it was shown.
 */
package com.duapps.ad.video;

/**
 * What the host learns when an ad screen closes.
 */
public class AdResult {
    private final boolean watchComplete;
    private final boolean shown;

    public AdResult(boolean watchComplete, boolean shown) {
        this.watchComplete = watchComplete;
        this.shown = shown;
    }

    public boolean isWatchComplete() {
        return watchComplete;
    }

    public boolean isShown() {
        return shown;
    }
}

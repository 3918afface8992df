/*
 * Reads a pid's saved config JSON through VideoAdSdk each time get is called, and answers each
 * section's flags with defaults.
 */
package com.duapps.ad.video.base;

import android.content.Context;
import android.text.TextUtils;

import com.duapps.ad.video.core.VideoAdSdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pid's saved config, e.g. {"download":{"onlyWifi":false,"forceWatching":true}}. Until one is
 * saved, downloads are wifi-only.
 */
public class VideoConfig {
    private final JSONObject json;

    private VideoConfig(JSONObject json) {
        this.json = json;
    }

    public static VideoConfig get(Context context, int pid) {
        String saved = VideoAdSdk.getVideoConfig(context, pid);
        JSONObject json = null;
        if (!TextUtils.isEmpty(saved)) {
            try {
                json = new JSONObject(saved);
            } catch (JSONException ignore) {
            }
        }
        return new VideoConfig(json);
    }

    public boolean isEmpty() {
        return json == null;
    }

    private JSONObject of(String type) {
        JSONObject o = json == null ? null : json.optJSONObject(type);
        // A missing section gives an empty object, so the flags fall back to their defaults:
        // onlyWifi true and forceWatching false.
        return o == null ? new JSONObject() : o;
    }

    public boolean isOnlyWifi(String type) {
        return of(type).optBoolean("onlyWifi", true);
    }

    public boolean isForceWatching(String type) {
        return of(type).optBoolean("forceWatching", false);
    }
}

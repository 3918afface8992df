/*
 * Base provider that leaves everything abstract except preferences, which it takes from a private
 * file named du_video_sdk.
 */
package com.duapps.ad.video.core;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class DefaultAdProvider implements AdProvider {

    /**
     * The SDK's own private preferences file of the app.
     */
    @Override
    public SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("du_video_sdk", Context.MODE_PRIVATE);
    }
}

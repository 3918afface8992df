/*
 * The contract for a ready ad: its type, whether it is ready, and play by index.
 */
package com.duapps.ad.video.base;

import android.content.Context;

public interface AdPlayer {
    String getType();

    void play(Context context, int index);

    boolean isReady();
}

package com.welriren.impl.ads;

import android.content.Context;
import android.net.Uri;

import com.welriren.impl.store.RecordStore;

/**
 * Turns a system settings change into a record.
 */
public final class SettingsChangeListener {

    private final Context context;

    public SettingsChangeListener(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onSettingsChanged(Uri uri) {
        RecordStore.getInstance(context).flushAsync("settings " + uri);
    }
}

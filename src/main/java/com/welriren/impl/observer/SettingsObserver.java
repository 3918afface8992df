package com.welriren.impl.observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.welriren.impl.ads.SettingsChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the system settings and tells each listener of a change unless stopped.
 */
public final class SettingsObserver {

    public static final Uri SETTINGS_URI = Settings.System.CONTENT_URI;

    private static SettingsObserver instance;

    public Context context;

    public boolean stopped;

    public final List<SettingsChangeListener> listeners = new ArrayList<SettingsChangeListener>();

    public final ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (stopped) {
                return;
            }
            synchronized (listeners) {
                for (SettingsChangeListener listener : listeners) {
                    listener.onSettingsChanged(uri);
                }
            }
        }
    };

    private SettingsObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SettingsObserver getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsObserver(context);
        }
        return instance;
    }
}

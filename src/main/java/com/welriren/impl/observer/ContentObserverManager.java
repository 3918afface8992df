package com.welriren.impl.observer;

import android.content.Context;

public final class ContentObserverManager {

    public static ContentObserverManager instance;

    public SettingsObserver settingsObserver;

    public ContentObserverManager(Context context) {
        settingsObserver = SettingsObserver.getInstance(context);
    }
}

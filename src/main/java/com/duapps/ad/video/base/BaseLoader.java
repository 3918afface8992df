/*
 * Base for loaders of one pid. It keeps the application context and the pid's saved config, and
 * fans events out to listeners.
 */
package com.duapps.ad.video.base;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads ads of one pid and tells its listeners: 1 clicked, 2 closed (AdResult), 3 ready
 * (the AdPlayer), 4 failed (AdError).
 */
public abstract class BaseLoader<T extends AdPlayer> {

    public interface Listener {
        void onEvent(int type, Object data);
    }

    protected final Context appContext;
    protected final int pid;
    protected VideoConfig config;
    protected boolean listening;
    /**
     * Copy-on-write, so listeners can be added while an event is being delivered on another
     * thread.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public BaseLoader(Context context, int index, long minInterval, String type) {
        // The application context is kept, so a loader does not hold on to an activity.
        appContext = context.getApplicationContext();
        pid = index;
        config = VideoConfig.get(context, pid);
    }

    public abstract void onAttach(Context context);

    public abstract void start(Context context, VideoConfig config);

    public abstract void onDetach(Context context);

    public abstract void destroy();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    protected void notifyListeners(int type, Object data) {
        // Every ready player is registered with ReadyAdCounter before listeners hear of it, so a
        // listener's call to getReadyCount already counts it.
        if (type == 3) {
            ReadyAdCounter.getInstance().add(pid, (AdPlayer) data);
        }
        for (Listener listener : listeners) {
            listener.onEvent(type, data);
        }
    }
}

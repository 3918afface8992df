/*
 * Sends each event to the listeners registered for its integer type. The map is guarded by the
 * instance lock, and each type's list is copy-on-write. dispatch reads the list under the lock,
 * then calls the listeners outside it, so a listener may add or remove listeners during delivery
 * without deadlock or concurrent-modification errors.
 */
package com.duapps.ad.video.media;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event bus of the SDK. Types: 8 network (key "CURRENT_WIFI_AVAILABLE"), 9 config updated,
 * 65281 + pid and 1048563 + pid the player screen, pid + 241 cache empty.
 */
public class EventDispatcher {
    public static final EventDispatcher instance = new EventDispatcher();
    private final Map<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();

    public interface EventListener {
        /**
         * dispatch ignores the boolean result; every listener of the type is called.
         */
        boolean onEvent(int msgType, String key, Object value);
    }

    /**
     * A stats message of the player screen.
     */
    public static class EventMessage {
        public Object data;
        public boolean sticky;
        public boolean synchronous;
        public float value;
        public int code;
        public String extra;
    }

    /**
     * A listener is kept once per type.
     */
    public synchronized void addListener(int msgType, EventListener listener) {
        List<EventListener> list = listeners.get(msgType);
        if (list == null) {
            list = new CopyOnWriteArrayList<EventListener>();
            listeners.put(msgType, list);
        }
        // contains uses equals, so a listener added twice for a type is called once. Lists that
        // removeListener empties stay in the map.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /**
     * Removes the listener from every type.
     */
    public synchronized void removeListener(EventListener listener) {
        for (List<EventListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /**
     * Calls the listeners of msgType on the calling thread.
     */
    public void dispatch(int msgType, String key, Object value) {
        List<EventListener> list;
        synchronized (this) {
            list = listeners.get(msgType);
        }
        if (list != null) {
            for (EventListener listener : list) {
                listener.onEvent(msgType, key, value);
            }
        }
    }
}

/*
 * Process-wide map from a unique key to a loaded AdItem, shared by loaders and screens across
 * threads through a ConcurrentHashMap. get gives null for unknown or removed keys, and a null key
 * or item throws.
 */
package com.duapps.ad.video.base;

import com.duapps.ad.video.model.AdItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loaded ads by unique key, so a screen can find the one it was started for.
 */
public class AdCache {
    private static final AdCache instance = new AdCache();
    private final Map<String, AdItem> items = new ConcurrentHashMap<String, AdItem>();

    public static AdCache getInstance() {
        return instance;
    }

    public void put(String key, AdItem item) {
        items.put(key, item);
    }

    public void remove(String key) {
        items.remove(key);
    }

    public AdItem get(String key) {
        return items.get(key);
    }
}

/*
 * Ready players are listed under "pid:type" keys. add is package-private, so only loaders in this
 * package can register. Readiness is not tracked as it changes; each getReadyCount call checks
 * every listed player again and drops those no longer ready.
 */
package com.duapps.ad.video.base;

import com.duapps.ad.video.media.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the ready players by pid and type. When the last of them stops being ready, the
 * "cache empty" event pid + 241 goes out with key = type and value = pid.
 */
public class ReadyAdCounter {
    private static final ReadyAdCounter instance = new ReadyAdCounter();
    private final Map<String, List<AdPlayer>> players = new HashMap<String, List<AdPlayer>>();

    public static ReadyAdCounter getInstance() {
        return instance;
    }

    synchronized void add(int pid, AdPlayer player) {
        String key = pid + ":" + player.getType();
        if (!players.containsKey(key)) {
            players.put(key, new ArrayList<AdPlayer>());
        }
        players.get(key).add(player);
    }

    public int getReadyCount(int pid, String type) {
        boolean emptied;
        int count;
        synchronized (this) {
            List<AdPlayer> list = players.get(pid + ":" + type);
            if (list == null) {
                return 0;
            }
            // Example: two players under 101:video, neither still ready. had is true, both are
            // removed, count is 0, so the empty event 342 goes out. A later call finds the list
            // already empty, so had is false and nothing is sent.
            boolean had = !list.isEmpty();
            for (Iterator<AdPlayer> it = list.iterator(); it.hasNext(); ) {
                if (!it.next().isReady()) {
                    it.remove();
                }
            }
            count = list.size();
            emptied = had && count == 0;
        }
        // Dispatched outside the lock, so listeners can call back in without holding it.
        if (emptied) {
            EventDispatcher.instance.dispatch(pid + 241, type, pid);
        }
        return count;
    }
}

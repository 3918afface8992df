/*
 * Downloads ad videos on a single background thread into a folder under the app's files directory.
 * Each file is named by a name-based UUID of its url, so the same url always maps to the same
 * file. A file already present completes at once as cached. Otherwise the bytes go to a .tmp file
 * that is renamed only when complete, so a partial download never looks cached. init must run
 * before any lookup or download, since dir is null until then, and callbacks run on the download
 * thread.
 */
package com.duapps.ad.video.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads videos, one at a time, into a cache folder of the app's own storage.
 */
public class VideoDownloader {
    private static final VideoDownloader instance = new VideoDownloader();
    /**
     * One thread, so downloads run one after another in the order submitted, and two requests for
     * the same url never write the same temp file at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private File dir;

    public interface DownloadCallback {
        void onProgress(String url, int percent);

        /**
         * Called on failure, with the error.
         */
        void onFailure(Object error);

        void onComplete(String url, String fileName, int size, boolean isCached);
    }

    public static VideoDownloader getInstance() {
        return instance;
    }

    /**
     * Prepares the cache folder and sends event 8 "CURRENT_WIFI_AVAILABLE" whenever wifi connects.
     */
    public void init(Context context, String dirName) {
        dir = new File(context.getFilesDir(), dirName);
        dir.mkdirs();
        // Registered on the application context, so the receiver outlives any activity passed in.
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Every connectivity broadcast is checked again: only a connected wifi network
                // sends the event, and it is sent each time such a broadcast arrives while on
                // wifi.
                if (NetworkUtils.getNetworkType(ctx) == ConnectivityManager.TYPE_WIFI) {
                    EventDispatcher.instance.dispatch(8, "CURRENT_WIFI_AVAILABLE", true);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static String fileName(String url) {
        // nameUUIDFromBytes builds a version-3 UUID from the bytes, so a url's name stays the same
        // across runs.
        return UUID.nameUUIDFromBytes(url.getBytes()).toString();
    }

    /**
     * The cached file's name for this url, or null.
     */
    public String lookupKey(String url) {
        String name = fileName(url);
        return getCachedFile(name).exists() ? name : null;
    }

    public File getCachedFile(String fileName) {
        return new File(dir, fileName);
    }

    public void download(final String url, final DownloadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String name = fileName(url);
                File file = getCachedFile(name);
                if (file.exists()) {
                    callback.onComplete(url, name, (int) file.length(), true);
                    return;
                }
                File tmp = getCachedFile(name + ".tmp");
                try {
                    URLConnection conn = new URL(url).openConnection();
                    // The length is -1 when unknown, and then no progress is reported.
                    int total = conn.getContentLength();
                    int size = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            size += n;
                            if (total > 0) {
                                // Long arithmetic keeps size times 100 from overflowing an int:
                                // 30,000,000 bytes of 60,000,000 gives 50.
                                callback.onProgress(url, (int) (size * 100L / total));
                            }
                        }
                    }
                    // Only a finished file is renamed, so an interrupted download leaves just the
                    // .tmp, which the next try overwrites.
                    if (!tmp.renameTo(file)) {
                        throw new java.io.IOException("cannot save " + file);
                    }
                    callback.onComplete(url, name, size, false);
                } catch (Exception e) {
                    // Any failure, including the rename, deletes the partial .tmp before it is
                    // reported.
                    tmp.delete();
                    callback.onFailure(e);
                }
            }
        });
    }
}

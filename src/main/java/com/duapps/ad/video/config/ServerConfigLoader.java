/*
 * Fetches each known pid's config on one background thread and saves it with the server and client
 * times. load copies the pid set, fetches one pid after another, and logs and skips any pid that
 * fails. Event 9 goes out once if at least one config was saved. baseUrl is static, so
 * setEnvironment affects every loader and must come before load to take effect.
 */
package com.duapps.ad.video.config;

import android.content.Context;

import com.duapps.ad.video.core.VideoAdSdk;
import com.duapps.ad.video.media.EventDispatcher;
import com.duapps.ad.video.media.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Fetches each pid's video config from the config server, then sends event 9.
 */
public class ServerConfigLoader {
    private static final String TAG = ServerConfigLoader.class.getSimpleName();
    /** Placeholders of the built-in servers. */
    private static final String PROD = "https://video-config.example.com";
    private static final String DEV = "https://video-config-dev.example.com";
    private static final String TEST = "https://video-config-test.example.com";
    private static String baseUrl = PROD;
    private final Context context;

    public ServerConfigLoader(Context context) {
        this.context = context;
    }

    /**
     * "prod", "dev" and "test" pick a built-in server; any other value is the base address.
     */
    public static void setEnvironment(String env) {
        baseUrl = "prod".equals(env) ? PROD : "dev".equals(env) ? DEV : "test".equals(env) ? TEST : env;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                // Loops over a copy of the pid set.
                for (int pid : new ArrayList<Integer>(VideoAdSdk.getPidSet(context))) {
                    try {
                        // The |= keeps any earlier success, so one failed or non-200 pid does not
                        // cancel the event for the others.
                        saved |= fetch(pid);
                    } catch (Exception e) {
                        SdkLog.log(TAG, pid + "->config load failed: " + e);
                    }
                }
                if (saved) {
                    EventDispatcher.instance.dispatch(9, null, null);
                }
            }
        }, "videoConfig").start();
    }

    private boolean fetch(int pid) throws Exception {
        // Example: base B, pid 101 and a param named a with value "b c" give
        // B/video/config?pid=101&a=b+c, since URLEncoder turns a space into +.
        StringBuilder url = new StringBuilder(baseUrl).append("/video/config?pid=").append(pid);
        for (NameValuePair p : VideoAdSdk.getExtraParams(context)) {
            url.append('&').append(URLEncoder.encode(p.getName(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        // Any status other than 200 counts as not saved, without an exception, and the body is not
        // read.
        if (conn.getResponseCode() != 200) {
            return false;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        }
        // The body must be a JSON object with a config object and a numeric time; if one is
        // missing it throws, and load logs that for the pid.
        JSONObject answer = new JSONObject(body.toString("UTF-8"));
        VideoAdSdk.saveVideoConfig(context, pid, answer.getJSONObject("config").toString());
        // If time is missing, the config is already saved, but the pid does not count toward event
        // 9.
        VideoAdSdk.saveServerTime(context, answer.getLong("time"));
        VideoAdSdk.saveClientTimeNow(context);
        return true;
    }
}

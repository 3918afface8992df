package com.welriren.impl.load;

import android.content.Context;

import com.welriren.Ad;
import com.welriren.AdError;
import com.welriren.impl.AdConstants;
import com.welriren.impl.ads.AdRequestCallback;
import com.welriren.impl.common.BaseTask;
import com.welriren.impl.config.ConfigManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the ad server for an ad of the placement.
 */
public final class AdRequest extends BaseTask {

    private final String placementId;

    private final AdRequestCallback callback;

    public AdRequest(Context context, String placementId, AdRequestCallback callback) {
        this.placementId = placementId;
        this.callback = callback;
    }

    public void send() {
        execute();
    }

    /** Returns the Ad, or an AdError. */
    @Override
    public Object doInBackground() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ConfigManager.serverUrl
                    + AdConstants.AD_PATH + "?placement=" + URLEncoder.encode(placementId, "UTF-8")
                    + "&appkey=" + URLEncoder.encode(ConfigManager.appKey, "UTF-8")
                    + "&channel=" + URLEncoder.encode(ConfigManager.channel, "UTF-8")).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            if (conn.getResponseCode() != 200) {
                return new AdError(conn.getResponseCode(), "ad server answered " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            return new Ad(new JSONObject(body.toString("UTF-8")));
        } catch (Exception e) {
            return new AdError(AdError.NETWORK_ERROR, String.valueOf(e));
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Ad) {
            callback.onLoaded((Ad) result);
        } else {
            callback.onFailed((AdError) result);
        }
    }
}

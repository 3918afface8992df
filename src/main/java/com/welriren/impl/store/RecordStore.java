package com.welriren.impl.store;

import android.content.Context;

import com.welriren.impl.AdConstants;
import com.welriren.impl.common.BaseTask;
import com.welriren.impl.config.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps records in a file of pending records and posts them to the ad server's report path.
 */
public final class RecordStore {

    private static RecordStore instance;

    private final Context context;

    private RecordStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new RecordStore(context);
        }
        return instance;
    }

    /**
     * Appends the record (null: none) to the pending file, then posts the pending records; the
     * file is emptied on success and kept on failure.
     */
    public void flushAsync(final String record) {
        new BaseTask() {
            @Override
            public Object doInBackground() {
                flush(record);
                return null;
            }
        }.execute();
    }

    private synchronized void flush(String record) {
        File file = new File(context.getFilesDir(), AdConstants.RECORD_FILE);
        try {
            OutputStream out;
            if (record != null) {
                out = new FileOutputStream(file, true);
                out.write((record + "\n").getBytes("UTF-8"));
                out.close();
            }
            if (file.length() == 0) {
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            HttpURLConnection conn = (HttpURLConnection) new URL(ConfigManager.serverUrl
                    + AdConstants.REPORT_PATH).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            out = conn.getOutputStream();
            body.writeTo(out);
            out.close();
            if (conn.getResponseCode() == 200) {
                new FileOutputStream(file).close();
            }
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

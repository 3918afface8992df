package com.welriren.impl.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work run on a worker thread, its result handed to onPostExecute on the main thread.
 */
public abstract class BaseTask {

    private static Handler handler;

    private static ExecutorService executor;

    public static synchronized void setup() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            executor = Executors.newCachedThreadPool();
        }
    }

    public abstract Object doInBackground();

    protected void onPostExecute(Object result) {
    }

    /** Glue: runs doInBackground on the worker, then onPostExecute on the main thread. */
    public void execute() {
        setup();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}

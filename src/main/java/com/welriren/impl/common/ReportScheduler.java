package com.welriren.impl.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.welriren.impl.store.RecordStore;

/**
 * Holds the report alarm and the receiver that flushes the records when it fires.
 */
public final class ReportScheduler {

    public static final String ACTION = "com.welriren.action.REPORT";

    public static ReportScheduler instance;

    public Context context;

    public BroadcastReceiver receiver;

    public PendingIntent pendingIntent;

    public AlarmManager alarmManager;

    private ReportScheduler(Context context) {
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RecordStore.getInstance(context).flushAsync(null);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    public static synchronized ReportScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new ReportScheduler(context);
        }
        return instance;
    }
}

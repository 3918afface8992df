package com.welriren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welriren.impl.store.RecordStore;

/**
 * Turns a package added / removed broadcast into a record (action and package).
 */
public class MntBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        RecordStore.getInstance(context).flushAsync(intent.getAction() + " " + pkg);
    }
}

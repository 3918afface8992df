package com.welriren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.welriren.impl.AdConstants;
import com.welriren.impl.ads.AdManager;
import com.welriren.impl.common.ReportScheduler;
import com.welriren.impl.common.SdkSettings;
import com.welriren.impl.common.SettingKey;
import com.welriren.impl.observer.SettingsObserver;
import com.welriren.impl.store.RecordStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class AdManagerInitTest extends SdkTestBase {

    private Intent pkg(String action, String name) {
        // Package broadcasts carry the package name as a "package:" URI, the form the SDK's
        // package receiver is matched against.
        return new Intent(action, Uri.parse("package:" + name));
    }

    private ShadowAlarmManager alarms() {
        // Shadow of the AlarmManager through which init's report alarm is scheduled and stop
        // cancels it.
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void initSavesSchedulesRegistersAndLogs() {
        init(server.url());
        assertEquals("key1", SdkSettings.getSavedAppKey(app));
        assertNotNull(alarms().getNextScheduledAlarm());
        assertFalse(shadowOf(app.getContentResolver()).getContentObservers(SettingsObserver.SETTINGS_URI).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(pkg(Intent.ACTION_PACKAGE_REMOVED, "a")).get(0)
                instanceof MntBroadcastReceiver);
        // Exactly one log line under the SDK's tag per init.
        assertEquals(1, ShadowLog.getLogsForTag(AdConstants.LOG_TAG).size());
        assertEquals(AdConstants.INIT_TOAST_PREFIX + "140", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopDropsAlarmReceiverAndScheduler() {
        init(server.url());
        ReportScheduler first = ReportScheduler.getInstance(app);
        BroadcastReceiver receiver = first.receiver;
        AdManager.stop(app);
        assertNull(alarms().getNextScheduledAlarm());
        // stop unregisters the scheduler's receiver, and the next init builds a new
        // ReportScheduler instance.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ReportScheduler.ACTION)).contains(receiver));
        init(server.url());
        assertNotSame(first, ReportScheduler.getInstance(app));
    }

    @Test
    public void rejectsBadChannelAndEmptyKeyWipesAfterReservedKeySkipsDeclaredReceiver() {
        // A channel with a space is rejected with a toast.
        AdManager.init(app, "k", new MntAdConfig("ab c"));
        assertEquals(AdConstants.INVALID_CHANNEL_MESSAGE, ShadowToast.getTextOfLatestToast());
        // An empty app key is rejected and leaves no saved key, even though this channel is valid.
        AdManager.init(app, "", new MntAdConfig("a_B-9.z"));
        assertEquals(AdConstants.EMPTY_APP_KEY_MESSAGE, ShadowToast.getTextOfLatestToast());
        assertNull(SdkSettings.getSavedAppKey(app));
        // A stored reserved key makes the next init wipe the other prefs, such as "old", before
        // saving "key1".
        SdkSettings.prefs(app).edit().putString(SettingKey.APP_KEY, SettingKey.RESERVED_APP_KEY)
                .putString("old", "x").commit();
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(
                new ComponentName(app, MntBroadcastReceiver.class)); // declared by the host's manifest
        init(server.url());
        // Because the package manager already lists MntBroadcastReceiver, init registers no
        // receiver of its own.
        assertTrue(shadowOf(app).getReceiversForIntent(pkg(Intent.ACTION_PACKAGE_ADDED, "a")).isEmpty());
        assertNull(SdkSettings.prefs(app).getString("old", null));
        assertEquals("key1", SdkSettings.getSavedAppKey(app));
    }

    @Test
    public void recordsReachReportAndAreKeptWhenPostFails() throws Exception {
        init(server.url());
        app.sendBroadcast(pkg(Intent.ACTION_PACKAGE_ADDED, "com.added"));
        await(() -> server.records().size() == 1);
        // A system settings change is recorded too. The file emptying shows both records were
        // posted.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("screen_brightness"), null);
        File pending = new File(app.getFilesDir(), AdConstants.RECORD_FILE);
        await(() -> server.records().size() == 2 && pending.length() == 0);
        assertTrue(server.records().get(0).contains(Intent.ACTION_PACKAGE_ADDED + " com.added"));
        assertTrue(server.records().get(1).contains("screen_brightness"));

        // Port 1 on localhost refuses the post, so the removal record stays in the pending file.
        init("http://127.0.0.1:1");
        app.sendBroadcast(pkg(Intent.ACTION_PACKAGE_REMOVED, "com.removed"));
        await(() -> pending.length() > 0);
        synchronized (RecordStore.getInstance(app)) { // the failed flush has ended
            assertTrue(new String(Files.readAllBytes(pending.toPath())).contains("com.removed"));
        }
        init(server.url());
        // Firing the scheduled alarm flushes the pending file to the restored server.
        alarms().getNextScheduledAlarm().operation.send();
        await(() -> server.records().size() == 3 && pending.length() == 0);
        assertTrue(server.records().get(2).startsWith(Intent.ACTION_PACKAGE_REMOVED + " com.removed"));
    }
}

/*
 * Sets up the SDK and starts loading each ad type for a MntBuild. init checks the channel and app
 * key, saves them, schedules the repeating report alarm kept in the shared ReportScheduler, and
 * initialises configuration on every call. Only the first complete call flushes the record store,
 * hooks the settings observer and registers the broadcast receiver. stop cancels that alarm and
 * receiver. requestAd sends an AdRequest for a MntBuild, and each load method wraps the caller's
 * listener so that load completion hands back the ad object itself.
 */
package com.welriren.impl.ads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welriren.LogUtil;
import com.welriren.MntAdConfig;
import com.welriren.MntBanner;
import com.welriren.MntBroadcastReceiver;
import com.welriren.MntBuild;
import com.welriren.MntInterstitial;
import com.welriren.MntRectangleBanner;
import com.welriren.impl.ActionNames;
import com.welriren.impl.AdConstants;
import com.welriren.impl.NativeAdLoader;
import com.welriren.impl.common.Base64Encoder;
import com.welriren.impl.common.BaseTask;
import com.welriren.impl.common.ReportScheduler;
import com.welriren.impl.common.SdkSettings;
import com.welriren.impl.common.SettingKey;
import com.welriren.impl.config.ConfigManager;
import com.welriren.impl.load.AdRequest;
import com.welriren.impl.observer.ContentObserverManager;
import com.welriren.impl.observer.SettingsObserver;
import com.welriren.impl.store.RecordStore;

import java.util.regex.Pattern;

/**
 * To manage ads inner.
 * 
 * 管理内部广告的类.
 * 
 */
public final class AdManager {

    /**
     * Pattern to check the channel ID.
     * 
     * 渠道ID的Pattern.
     */
    private static final Pattern invalidChannelPattern = Pattern.compile(AdConstants.CHANNEL_PATTERN);

    /**
     * Set only at the end of the one-time block in init, so a throw inside that block leaves it
     * false and the block runs again on the next init.
     */
    private static boolean initialized = false;

    /**
     * Null until init has been called with a non-null context.
     */
    public static Context getAppContext() {
        return appContext;
    }

    private static Context appContext;

    /**
     * Both the receiver and the pending intent are cleared even when nothing was registered, and
     * any error is printed rather than thrown.
     */
    public static void stop(Context context) {
        try {
            ReportScheduler scheduler = ReportScheduler.getInstance(context);
            if (scheduler.context != null && scheduler.receiver != null) {
                scheduler.context.unregisterReceiver(scheduler.receiver);
            }
            scheduler.receiver = null;
            if (scheduler.pendingIntent != null) {
                scheduler.alarmManager.cancel(scheduler.pendingIntent);
            }
            scheduler.pendingIntent = null;
            // Dropping the static instance detaches this scheduler from later callers of
            // getInstance.
            ReportScheduler.instance = null;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * To init the AdManager.
     * 
     * 初始化AdManager.
     * 
     * @param config 配置项
     */
    public static synchronized void init(Context context, String appKey, MntAdConfig config) {
        try {
            // A null context ends init before anything is stored, so getAppContext keeps its
            // earlier value.
            if (context == null) {
                return;
            }
            // Stored before validation, so getAppContext returns this context even when init then
            // rejects the channel or key.
            appContext = context.getApplicationContext();
            // find() rejects a channel when the pattern matches anywhere inside it, not only the
            // whole string. A null config or an empty channel skips the check.
            if (config != null && !TextUtils.isEmpty(config.getChannel())
                    && invalidChannelPattern.matcher(config.getChannel()).find()) {
                Toast.makeText(context, AdConstants.INVALID_CHANNEL_MESSAGE, Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(appKey)) {
                Toast.makeText(context, AdConstants.EMPTY_APP_KEY_MESSAGE, Toast.LENGTH_LONG).show();
                return;
            }

            // When the stored key equals the decoded reserved key, every saved setting is wiped
            // before the new values are saved, so nothing stored under that key carries over.
            String oldAppKey = SdkSettings.getSavedAppKey(context);
            if (!TextUtils.isEmpty(oldAppKey)
                    && oldAppKey.equals(Base64Encoder.decode(SettingKey.RESERVED_APP_KEY))) {
                SdkSettings.clear(context);
            }
            // save parameters.
            SdkSettings.save(context, appKey, config);

            BaseTask.setup();

            // schedule the repeating alarm
            ReportScheduler scheduler = ReportScheduler.getInstance(context);
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated init calls reuse one matching
            // PendingIntent, so setting the alarm again replaces the earlier alarm instead of
            // adding a second one.
            Intent intent = new Intent();
            intent.setAction(ReportScheduler.ACTION);
            // The interval is 3.6E06 ms plus up to 7.2E06 ms. For example, Math.random() = 0.5
            // gives 7.2E06 ms, two hours. The first trigger is the current time, so the first
            // broadcast is due at once.
            try {
                scheduler.pendingIntent = PendingIntent.getBroadcast(scheduler.context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Exception e) {
            }
            // fires every one to three hours
            scheduler.alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    (long) (3.6E06 + Math.random() * 7.2E06), scheduler.pendingIntent);

            ConfigManager.init(context);

            // This block runs only until one call has completed it, however often init is called.
            if (!initialized) {
                // one-time setup
                RecordStore.getInstance(context).flushAsync(null);

                // setup system settings observer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The manager is created lazily and shared through its static field.
                    if (ContentObserverManager.instance == null) {
                        ContentObserverManager.instance = new ContentObserverManager(context);
                    }
                    ContentObserverManager observerManager = ContentObserverManager.instance;
                    // An existing observer is registered again for SETTINGS_URI with
                    // notifyForDescendants set to true, so changes below that URI also reach it.
                    if (observerManager.settingsObserver != null) {
                        SettingsObserver registered = observerManager.settingsObserver;
                        registered.context.getContentResolver().registerContentObserver(
                                SettingsObserver.SETTINGS_URI, true, registered.observer);
                    }
                    SettingsObserver settingsObserver = SettingsObserver.getInstance(context);
                    SettingsChangeListener listener = new SettingsChangeListener(context);
                    settingsObserver.stopped = false;
                    // A new listener is built on each pass, so this check avoids a duplicate only
                    // through SettingsChangeListener's own equality.
                    if (!settingsObserver.listeners.contains(listener)) {
                        synchronized (settingsObserver.listeners) {
                            settingsObserver.listeners.add(listener);
                        }
                    }
                }

                // register broadcastreceiver
                if (!Base64Encoder.hasReceiver(context)) {
                    try {
                        // Because the filter has a data scheme, it matches only intents whose data
                        // uses that scheme. A registration failure is ignored and initialized is
                        // still set.
                        IntentFilter intentFilter = new IntentFilter(ActionNames.RECEIVER_ACTION);
                        intentFilter.addAction(ActionNames.RECEIVER_EXTRA_ACTION);
                        intentFilter.addDataScheme(AdConstants.RECEIVER_DATA_SCHEME);
                        context.getApplicationContext().registerReceiver(new MntBroadcastReceiver(),
                                intentFilter);
                    } catch (Throwable t) {
                    }
                }

                initialized = true;
            }

            // Only the log tag and message differ between the reserved key and any other key.
            if (appKey.equals(Base64Encoder.decode(SettingKey.RESERVED_APP_KEY))) {
                Log.i(AdConstants.RESERVED_KEY_LOG_TAG,
                        AdConstants.RESERVED_KEY_LOG_MESSAGE + Base64Encoder.getLogInfo(context));
            } else {
                Log.i(AdConstants.LOG_TAG, AdConstants.LOG_MESSAGE + Base64Encoder.getLogInfo(context));
            }

            LogUtil.showToast(context, AdConstants.INIT_TOAST_PREFIX + AdConstants.SDK_VERSION);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The wrapper makes onAdLoadFinish report this MntInterstitial to the caller.
     */
    static void loadInterstitial(MntBuild build) {
        MntInterstitial interstitial = new MntInterstitial(build.getContext(), build);
        interstitial.setAdListener(new InterstitialListener(build.mAdListener, interstitial));
        interstitial.load();
    }

    /**
     * Anything that is not a MntBuild, including null, is ignored without a callback, and errors
     * are printed.
     */
    public static void requestAd(Object request) {
        try {
            if (request == null || !(request instanceof MntBuild)) {
                return;
            }

            MntBuild build = (MntBuild) request;
            new AdRequest(build.mContext, build.mPlacementId, new AdRequestCallback(build)).send();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The wrapper makes onAdLoadFinish report this MntBanner to the caller.
     */
    static void loadBanner(MntBuild build) {
        MntBanner banner = new MntBanner(build.getContext(), build);
        banner.setAdListener(new BannerListener(build.mAdListener, banner));
        banner.load();
    }

    static void loadRectangleBanner(MntBuild build) {
        MntRectangleBanner banner = new MntRectangleBanner(build.getContext(), build);
        banner.setAdListener(new RectangleBannerListener(build.mAdListener, banner));
        banner.load();
    }

    /**
     * The loader gets its listener before load() runs, so completion goes through FeedAdListener,
     * which reports loader.nativeAd.
     */
    static void loadNativeAd(MntBuild build) {
        NativeAdLoader loader = new NativeAdLoader(build.mContext);
        loader.listener = new FeedAdListener(build.mAdListener, loader);
        loader.load(build);
    }

}

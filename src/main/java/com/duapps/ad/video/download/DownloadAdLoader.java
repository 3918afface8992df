package com.duapps.ad.video.download;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.base.AdCache;
import com.duapps.ad.video.base.AdPlayer;
import com.duapps.ad.video.base.BaseLoader;
import com.duapps.ad.video.base.ReadyAdCounter;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.core.StatsReporter;
import com.duapps.ad.video.core.VideoAdSdk;
import com.duapps.ad.video.media.EventDispatcher;
import com.duapps.ad.video.media.NetworkUtils;
import com.duapps.ad.video.media.SdkLog;
import com.duapps.ad.video.media.VideoDownloader;
import com.duapps.ad.video.model.AdItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 先下载，再播放
 */
public class DownloadAdLoader extends BaseLoader<AdPlayer> implements Handler.Callback, EventDispatcher.EventListener {

    private static final String logTag = DownloadAdLoader.class.getSimpleName();
    private final Handler handler; // handler for recycle network request

    /**
     * Ads whose video is not cached yet. downloadNext takes them from the front.
     */
    private final List<AdItem> needDownloadQueue = Collections.synchronizedList(new LinkedList<AdItem>());
    private final Map<String, AdItem> adsById = new ConcurrentHashMap<>(); // whole ad result mapper
    /**
     * The current batch, replaced whole on each successful load. playedCount and failedCount are
     * counted against its size.
     */
    private final List<AdItem> cachedAds = Collections.synchronizedList(new LinkedList<AdItem>());
    private int playedCount = 0;
    private int downloadErrorCount;
    private int failedCount = 0;
    private boolean refreshing;
    /**
     * Set while a download is in flight. downloadNext, which runs one call at a time, starts
     * nothing while it is set, and each download callback clears it.
     */
    private volatile AdItem downloadingAd;
    private AdListArrivalListener adLoadListener = new AdListArrivalListener() {
        @Override
        public void onAdError(AdError error) {

            refreshing = false;
            Log.w("AD_LOAD_ERROR", pid + "->" + error.getErrorCode() + " ---> ad load error:" + error.getErrorMessage());
            handleLoadFailure(error);
        }

        @Override
        public void onAdLoaded(List<NativeAd> nativeAdList) {

            refreshing = false;
            if (nativeAdList != null && nativeAdList.size() > 0) {
                SdkLog.log(logTag, pid + "->onAdLoaded: count -> " + nativeAdList.size());
                List<AdItem> items = toAdItems(nativeAdList);
                int size = items.size();
                // Keeps at most 10 items. For example, 14 loaded ads store the first 10 and drop
                // the other 4.
                int storeCount = size > 10 ? 10 : size;
                if (size <= 0) {
                    handleLoadFailure(null);
                } else {
                    // The counters reset together with the batch, so remainCount in RVS counts
                    // only this batch and retries start from zero again.
                    synchronized (adsById) {
                        //将新请求到的native ad数据保存到缓存池
                        cachedAds.clear();
                        playedCount = 0;
                        failedCount = 0;
                        noAdRetryCount = 0;
                        for (int i = 0; i < storeCount; i++) {
                            AdItem adItem = items.get(i);
                            adsById.put(adItem.getUniqueKey(), adItem);
                            AdCache.getInstance().put(adItem.getUniqueKey(), adItem);
                            cachedAds.add(adItem);
                        }
                        VideoAdSdk.log(logTag, pid + "->store data into cache list -- list.size = " + cachedAds.size());
                    }
                    // Moves the work onto the loader thread, where markReadyAds splits the batch
                    // into ready ads and ads to download.
                    handler.sendEmptyMessage(MSG_EVENT_LOOP_DOWNLOADS);
                }
            } else {
                handleLoadFailure(null);
            }
        }
    };
    private int noAdRetryCount = 0;
    private boolean waitingForWifi = false;
    private boolean waitingForConfig = false;

    public DownloadAdLoader(Context context, int index, long minInterval) {
        super(context, index, minInterval, "download");
        // Each loader owns one worker thread, so its refresh and download-loop messages run one at
        // a time.
        HandlerThread workerThread = new HandlerThread("dlVideo:" + index); // create thread
        workerThread.start(); // start the thread
        handler = new Handler(workerThread.getLooper(), this); // create handler from the thread's looper
    }

    private String getCachedPath(String token) {
        return VideoDownloader.getInstance().lookupKey(token);
    }

    /**
     * 将SDK获取的数据封装成业务数据
     */
    private List<AdItem> toAdItems(List<NativeAd> nativeAds) {
        List<AdItem> items = new ArrayList<>();
        for (NativeAd ad : nativeAds) {
            items.add(new AdItem(ad, pid));
        }
        return items;
    }

    @Override
    public void onAttach(Context context) {

    }


    /**
     * 触发SDK开始刷新广告
     * @param context
     */
    private void requestAds(Context context) {
        // Set before loading so REFRESH messages and start() do nothing until a listener callback
        // clears it.
        refreshing = true;
        SdkLog.log(logTag, pid + "-> start to refresh");
        VideoAdSdk.loadAds(context, pid, 1, adLoadListener, 20);
    }

    /**
     * Marks the item DOWNLOADING and records it as in flight before the request, so downloadNext
     * treats the loader as busy.
     */
    private void startDownload(final AdItem adItem) {
        if (adItem == null) {
            return;
        }
        downloadingAd = adItem;
        adItem.setDownloadState(AdItem.DownloadState.DOWNLOADING);
        final long start = SystemClock.elapsedRealtime();
        VideoDownloader.getInstance().download(adItem.videoToken, new VideoDownloader.DownloadCallback() {

            @Override
            public void onProgress(String videoPath, int percent) {
            }

            // Clears the in-flight item, retries once, and on the next failure marks the item
            // ERROR.
            @Override
            public void onFailure(Object msg) {
                downloadingAd = null;
                VideoAdSdk.log(logTag, pid + "->download error : " + msg);
                if (SdkLog.isDebug() && msg instanceof Throwable) {
                    SdkLog.logError(logTag, pid + "->download error: ", (Throwable) msg);
                }
                // videoHeight serves as the retry counter here. Below 1 it is raised and the item
                // is tried again, so a second call lands in the else branch.
                if (adItem.videoHeight < 1) {
                    adItem.videoHeight++;
                    tryDownload(adItem);
                } else {
                    failedCount++;
                    adItem.setDownloadState(AdItem.DownloadState.ERROR);
                    if (needDownloadQueue.size() > 0) {
                        VideoAdSdk.log(logTag, pid + "->error happens again, trigger downloadNext");
                        downloadNext();
                    } else {
                        int readyAdCount = ReadyAdCounter.getInstance().getReadyCount(pid, "download");
                        VideoAdSdk.log(logTag, pid + "->readyAdCount is :" + readyAdCount + "，downloadErrorRetryCount is " + downloadErrorCount);
                        // With the queue empty and at most one ready ad, a refresh is scheduled 3
                        // s later. This happens only for the first 10 such errors in a row.
                        if (readyAdCount <= 1) {
                            if (downloadErrorCount < 10) {
                                scheduleRefresh(3000L); // schedule a refresh later
                            }
                            downloadErrorCount++;
                        }
                    }
                }
            }

            @Override
            public void onComplete(String videoPath, String saveFileName, int size, boolean isCached) {
                downloadingAd = null;
                // Any completed download resets the consecutive error count that limits refreshes
                // after failures.
                downloadErrorCount = 0;
                adItem.setFilePath(saveFileName);
                adItem.setDownloadState(AdItem.DownloadState.READY);
                onAdReady(adItem);
                long end = SystemClock.elapsedRealtime();
                // Cache hits are not reported, so the reported time covers only real downloads.
                if (!isCached) {
                    StatsReporter.reportVideoDownload(end - start, adItem.videoId, adItem.adId, size);
                }
            }
        });
    }

    private void onAdReady(AdItem adItem) {
        VideoAdSdk.log(logTag, pid + "->onAdReady: video res -> " + adItem.getFilePath());
        notifyListeners(3, new DownloadPlayer(adItem, pid));
    }

    private void markReadyAds() {
        if (cachedAds == null || cachedAds.size() <= 0) {
            return;
        }
        int readyCount = 0;
        // The queue's and the batch's locks are held for the whole scan, so the items are added as
        // one step and a new batch waits until the scan ends.
        synchronized (needDownloadQueue) {
            synchronized (cachedAds) {
                for (AdItem ad : cachedAds) {
                    // Only NOT_DOWNLOAD items are considered, so a rerun does not requeue items
                    // that are downloading, ready, played or failed.
                    if (ad.getDownloadState() == AdItem.DownloadState.NOT_DOWNLOAD) {
                        String filePath = getCachedPath(ad.videoToken);
                        if (!TextUtils.isEmpty(filePath)) {
                            ad.setFilePath(filePath);
                            ad.setDownloadState(AdItem.DownloadState.READY);
                            onAdReady(ad);
                            readyCount++;
                            continue;
                        }
                        needDownloadQueue.add(ad);
                    }
                }
            }
        }
        VideoAdSdk.log(logTag, pid + "->readyAdSize:" + readyCount + ",needDownloadAdSize:" + needDownloadQueue.size());
        // Downloads start only when 3 or fewer ads were found cached in this pass. With 4 or more,
        // the queue waits for later triggers such as RVS.
        if (readyCount <= 3) {
            downloadNext();
        }
    }

    /**
     * 尝试下载，如果满足网络条件，则直接开始下载；否则开始等待
     */
    private void tryDownload(AdItem adItem) {
        // Ignores downloadingAd. When it has to wait, adItem goes back to the queue's front; the
        // later event runs downloadNext, which takes from the queue.
        if (!isNetworkSatisfied()) {
            needDownloadQueue.add(0, adItem);
            if (config.isEmpty()) {
                SdkLog.log(logTag, pid + "->network not satisfy --> config empty");
                EventDispatcher.instance.addListener(9, this);
                waitingForConfig = true;
            } else {
                SdkLog.log(logTag, pid + "->network not satisfy wait for network");
                // 如果需要下载，则添加网络监听事件
                EventDispatcher.instance.addListener(8, this);
                waitingForWifi = true;
            }
        } else {
            startDownload(adItem);
        }
    }

    private void scheduleRefresh(long delay) {
        handler.sendEmptyMessageDelayed(MSG_EVENT_REFRESH_ADS, delay);
    }

    private void scheduleImmediateRefresh() {
        scheduleRefresh(0);
    }

    private synchronized boolean downloadNext() {

        if (needDownloadQueue.size() <= 0) {
            SdkLog.log(logTag, pid + "trigger downloadNext but no ad in ad queue");
            return false;
        }
        // A missing config waits for event 9 and returns false. A wifi-only config on another
        // network waits for event 8 and returns true.
        if (!isNetworkSatisfied()) {
            if (config.isEmpty()) {
                SdkLog.log(logTag, pid + "->network not satisfy --> config empty");
                EventDispatcher.instance.addListener(9, this);
                waitingForConfig = true;
                return false;
            } else {
                SdkLog.log(logTag, pid + "->network not satisfy wait for network");
                EventDispatcher.instance.addListener(8, this);
                waitingForWifi = true;
                return true;  // return true for waiting network
            }
        }
        if (downloadingAd != null) {
            SdkLog.log(logTag, pid + "already downloading");
            return false;
        }

        // Removing the head means an item is never started twice from the queue.
        AdItem next = needDownloadQueue.remove(0);
        startDownload(next);
        return true; // return true for started downloading
    }

    @Override
    public void start(Context context, VideoConfig config) {

        if (config != null) {
            this.config = config;
            SdkLog.log(logTag, pid + "-> isEmpty ->" + this.config.isEmpty() + "-> isOnlyWifi ->" + this.config.isOnlyWifi("download"));
        }

        // The listeners are registered once. Their keys are offset by pid, so onEvent can subtract
        // pid to find the handler.
        if (!listening && !refreshing) {
            scheduleImmediateRefresh(); // trigger load as start
            EventDispatcher.instance.addListener(65281 + pid, this);
            EventDispatcher.instance.addListener(1048563 + pid, this); // stats
            EventDispatcher.instance.addListener(pid + 241, this); // cache empty
            listening = true;
        }
    }

    @Override
    public void onDetach(Context context) {

    }

    /**
     * 判断当前是否满足配置，若满足，则返回True
     */
    private boolean isNetworkSatisfied() {
        // When online this also reloads the config field, so callers that check config afterwards
        // see the fresh value.
        boolean result = true;
        if (NetworkUtils.isNetworkAvailable(appContext)) {
            // 重新获取缓存配置
            config = VideoConfig.get(appContext, pid);
            // 仅wifi下载且当前网络非wifi状态，则不满足条件
            if (config.isOnlyWifi("download") && NetworkUtils.getNetworkType(appContext) != 1) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void destroy() {
        handler.getLooper().quit();
        EventDispatcher.instance.removeListener(this);
    }

    private static final int MSG_EVENT_REFRESH_ADS = 10;
    private static final int MSG_EVENT_LOOP_DOWNLOADS = 152;

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            // refresh ads
            case MSG_EVENT_REFRESH_ADS:
                // Drops queued duplicates, so a burst of refresh requests produces one load.
                handler.removeMessages(MSG_EVENT_REFRESH_ADS);
                // not refreshing
                if (!refreshing) {
                    // no network
                    if (!NetworkUtils.isNetworkAvailable(appContext)) {
                        // While offline, the check repeats every 30 s and no load is attempted.
                        handler.sendEmptyMessageDelayed(MSG_EVENT_REFRESH_ADS, 30 * 1000L);
                        break;
                    }
                    requestAds(appContext);
                }
                break;
            case MSG_EVENT_LOOP_DOWNLOADS:
                handler.removeMessages(MSG_EVENT_LOOP_DOWNLOADS);
                markReadyAds();
                break;
        }
        return false;
    }

    private void handleLoadFailure(AdError error) {

        SdkLog.log(logTag, pid + "->noAdsLoaded will retry......");
        // retry a limited number of times
        if (noAdRetryCount <= 5) {
            // Counts 0 to 5 each allow a retry, which gives six retries 20 s apart before
            // listeners get type 4. A successful load resets the count.
            scheduleRefresh(20 * 1000L); // 20 seconds later to refresh
            noAdRetryCount++;
        } else {
            if (error != null) {
                notifyListeners(4, error);
            } else {
                // A null error means an empty result, so a generic 1001 error is sent instead.
                notifyListeners(4, new AdError(1001, pid + "->No video ad available, please check your config."));
            }
        }
    }

    @Override
    public boolean onEvent(int msgType, String key, Object value) {

        switch (msgType) {
            case 9:
                SdkLog.log(logTag, pid + "->video config update ");
                // The flag lets only the first config update after a wait resume downloads.
                if (waitingForConfig) {
                    waitingForConfig = false;
                    downloadNext();
                }
                break;
            case 8:
                // Only this key ends the wifi wait. Other events of this type leave waitingForWifi
                // set.
                if ("CURRENT_WIFI_AVAILABLE".equals(key)) {
                    if (waitingForWifi) {
                        waitingForWifi = false;
                        SdkLog.log(logTag, pid + "->network satisfy msg key is " + key + " start to download Next");
                        downloadNext();
                    }
                }
                return false;
            default:
                // The keys were registered as a base value plus pid, so subtracting pid recovers
                // the base.
                switch (msgType - pid) {
                    case 1048563:    // 统计上报流程
                        if (value == null) {
                            return false;
                        }
                        EventDispatcher.EventMessage stats = (EventDispatcher.EventMessage) value;
                        if (stats.data != null) {
                            AdItem adInfo = (AdItem) stats.data;
                            if (adInfo.index != pid) {
                                return false; // not handle pid not match
                            }
                            if ("RAC".equals(key)) {
                                reportEvent(0, adInfo, stats.sticky, stats.synchronous);
                            }
                            if ("RVS".equals(key)) {
                                reportEvent(1, adInfo, stats.sticky, stats.synchronous);
                            }
                            if ("PKP".equals(key)) {

                                VideoAdSdk.log(logTag, pid + "->kep point data:" + stats.value + "," + stats.code + ","
                                        + stats.extra);
                                // Quarter steps: 0.25 rounds to 1 and gives 100, 0.5 rounds to 2
                                // and gives 101. Anything else, such as 0.75 (3) or 0.1 (0), gives
                                // 102.
                                int x = Math.round(stats.value / 0.25f);
                                switch (x) {
                                    case 1:
                                        reportEvent(100, adInfo, stats.sticky, stats.synchronous);
                                        break;
                                    case 2:
                                        reportEvent(101, adInfo, stats.sticky, stats.synchronous);
                                        break;
                                    default:
                                        reportEvent(102, adInfo, stats.sticky, stats.synchronous);
                                        break;
                                }
                            }
                            if ("RVE".equals(key)) {
                                reportEvent(2, adInfo, stats.sticky, stats.synchronous);
                            }
                            if ("RVCC".equals(key)) {
                                reportEvent(3, adInfo, stats.sticky, stats.synchronous);
                            }
                            if ("RVR".equals(key)) {
                                reportEvent(4, adInfo, stats.sticky, stats.synchronous);
                            }
                        }
                        break;
                    case 65281:
                        AdItem dlInfo = (AdItem) value;
                        if (dlInfo.index != pid) {
                            return false; // not handle pid not match
                        }
                        if ("RAC".equals(key)) {
                            notifyListeners(1, null);
                        }
                        if ("RVS".equals(key)) {

                            int readyAdCount = ReadyAdCounter.getInstance().getReadyCount(pid, "download");
                            // Fewer than 3 ready ads starts the next queued download.
                            if (readyAdCount < 3) {
                                SdkLog.log(logTag, pid + "->ready size less than 3, download next");
                                downloadNext(); // download next video
                            }
                            AdItem adData = adsById.get(dlInfo.getUniqueKey());
                            if (adData != null) {
                                adData.setDownloadState(AdItem.DownloadState.PLAYED);
                            }
                            playedCount++;
                            // 小于一个视频播放且当前无下载，则触发加载
                            int remainCount = cachedAds.size() - playedCount - failedCount;
                            if ((readyAdCount < 1 && downloadingAd == null) || remainCount < 1) {
                                SdkLog.log(logTag, pid + "->triggerRequestAd by start event, remain count->" + remainCount + ",readyCount->" + readyAdCount);
                                // 触发请求
                                scheduleImmediateRefresh();
                            }
                        }
                        if ("RVE".equals(key)) {
                            AdItem adData = adsById.get(dlInfo.getUniqueKey());
                            if (adData != null) {
                                adData.setDownloadState(AdItem.DownloadState.SHOWN);
                            }
                        }
                        if ("RVC".equals(key)) {
                            AdItem adData = adsById.get(dlInfo.getUniqueKey());
                            if (adData != null) {
                                adData.setShown(true);
                            }
                        }
                        if ("RAD".equals(key)) {
                            String thekey = dlInfo.getUniqueKey();
                            AdItem adData = adsById.get(thekey);
                            boolean shown = false;
                            boolean watchComplete = false;
                            if (adData != null) {
                                adsById.remove(thekey); // remove use
                                AdCache.getInstance().remove(thekey);
                                // Watch completion means an earlier RVE set SHOWN, and shown comes
                                // from RVC. A key that is not found reports both as false.
                                watchComplete = adData.getDownloadState() == AdItem.DownloadState.SHOWN;
                                shown = adData.isShown();
                            }
                            notifyListeners(2, new AdResult(watchComplete, shown));
                        }
                        break;
                    case 241:
                        // Refreshes 1 s later only for the download type and this pid. value must
                        // be an Integer here.
                        if ("download".equals(key) && (int) value == pid) {
                            SdkLog.log(logTag, pid + "->cache empty , trigger next");
                            scheduleRefresh(1 * 1000L);
                        }
                        break;
                }
                break;
        }
        return false;
    }

    private void reportEvent(int type, AdItem adInfo, boolean sticky, boolean synchronous) {
        StatsReporter.reportDownload(appContext, pid, type, adInfo.videoId, adInfo.adId, sticky ? 1 : 0, synchronous ? 1 : 0);
    }

}

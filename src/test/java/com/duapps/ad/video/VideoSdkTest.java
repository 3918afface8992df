/*
 * Robolectric tests that drive the video ad SDK against a local StandInServer. setUp points the
 * SDK at the server and initialises it with three placement ids, using Host as the ad provider.
 * Host hands out fake native ads whose video URLs are served from the server's /files path, and it
 * records every reported event. Tests build loaders through loader(), which files each loader
 * callback in got under pid * 10 + type. They then poll with waitFor or idleAll while the SDK's
 * loopers and download threads run. Host reads the shared fields count, file, loads and last, so a
 * test sets count and file before it starts a loader.
 */
package com.duapps.ad.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.video.base.AdCache;
import com.duapps.ad.video.base.AdPlayer;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.config.ServerConfigLoader;
import com.duapps.ad.video.core.*;
import com.duapps.ad.video.download.*;
import com.duapps.ad.video.media.EventDispatcher;
import com.duapps.ad.video.media.VideoDownloader;
import com.duapps.ad.video.model.AdItem;
import com.duapps.ad.video.model.AdItem.DownloadState;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoSdkTest {
    Context ctx = RuntimeEnvironment.getApplication();
    StandInServer server;
    /**
     * Callback payloads keyed by pid * 10 + callback type: for example, a type 3 callback from pid
     * 201 lands under 2013 and a type 4 callback from pid 202 under 2024.
     */
    Map<Integer, Object> got = new ConcurrentHashMap<>();
    List<String> events = new CopyOnWriteArrayList<>();
    /**
     * How many ads each Host.loadAds call returns; 0 makes every load empty.
     */
    int count = 1;
    /**
     * Volatile because waitFor polls it from the test thread while loadAds can also run on the
     * extra thread started in batchReplacedWhileTheLoaderScansItIsScannedAgain.
     */
    volatile int loads;
    /**
     * Listener of the latest load, kept so a test can push a second batch into the same loader.
     */
    volatile AdListArrivalListener last;
    /**
     * File name put in every video URL; tests set missing.mp4 to make the downloads fail.
     */
    String file = "video.mp4";

    class Host extends DefaultAdProvider {
        /**
         * Key and value are joined with no separator, so the assertions look for the key directly
         * followed by its JSON value.
         */
        public void reportEvent(Context c, String k, String v) { events.add(k + v); }
        public void reportEvent(Context c, String k) { events.add(k); }
        public List<NameValuePair> getExtraParams(Context c) { return List.of(new BasicNameValuePair("ch", "t 1")); }
        public List<String> getPlacementIds(Context c, int pid, String t) { return null; }
        public void loadAds(Context c, int pid, int p, AdListArrivalListener l, int from) {
            List<NativeAd> ads = new ArrayList<>();
            for (int k = 0; k < count; k++) {
                // Video id "v" + pid plus ad id k gives item keys such as "v2013" for pid 201, k
                // 3. The n query (for example ?n=2013) makes each ad's URL distinct.
                ads.add(new NativeAd("" + k, "t", "b", "Go", "v" + pid, server.url() + "/files/" + file + "?n=" + pid + k, 3000));
            }
            last = l;
            l.onAdLoaded(ads);
            loads++; // after the retry is scheduled
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        VideoAdSdk.setEnvironment(server.url());
        // Only pid 101 carries fbid and ugid, which initSavesIdsAndServerConfig then finds in
        // PrefsStore.
        VideoAdSdk.init(ctx, "{\"video\":[{\"pid\":101,\"fbid\":\"f1\",\"ugid\":\"u\"},{\"pid\":102},{\"pid\":103}]}", new Host());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round so posted
     * callbacks run. The final assert fails the test if the condition never held.
     */
    void waitFor(BooleanSupplier c) throws Exception {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(c.getAsBoolean());
    }

    /** Runs every looper's due work, after moving the clock on by ms. */
    void idleAll(long ms) {
        // The clock moves first so that delayed messages, such as a retry posted 20 seconds ahead,
        // are already due when the loopers are idled.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        for (Looper l : ShadowLooper.getAllLoopers()) {
            shadowOf(l).idle();
        }
    }

    DownloadAdLoader loader(int pid, String config) {
        // A null config saves nothing, leaving the pid without a download config. Otherwise the
        // string is spliced in raw as the JSON value of onlyWifi.
        if (config != null) {
            VideoAdSdk.saveVideoConfig(ctx, pid, "{\"download\":{\"onlyWifi\":" + config + "}}");
        }
        DownloadAdLoader l = new DownloadAdLoader(ctx, pid, 0);
        l.addListener((t, d) -> got.put(pid * 10 + t, d));
        l.start(ctx, null);
        return l;
    }

    /** Queues a download on the downloader's one thread; its callback waits for gate. */
    CountDownLatch queueDownload(String url, CountDownLatch gate) {
        // Counted down on success or failure, because onFailure forwards to onComplete.
        CountDownLatch done = new CountDownLatch(1);
        VideoDownloader.getInstance().download(url, new VideoDownloader.DownloadCallback() {
            public void onProgress(String u, int p) {}
            public void onFailure(Object m) { onComplete(null, null, 0, false); }
            public void onComplete(String u, String f, int s, boolean c) {
                // Blocking here holds the downloader's only thread, so every download queued
                // behind this one waits until gate opens.
                try { gate.await(); } catch (InterruptedException e) { }
                done.countDown();
            }
        });
        return done;
    }

    AdItem item(String key) {
        return AdCache.getInstance().get(key);
    }

    @Test
    public void initSavesIdsAndServerConfig() throws Exception {
        // init fetches the server config asynchronously. The flags checked below are whatever the
        // StandInServer returns for each pid.
        waitFor(() -> !VideoConfig.get(ctx, 103).isEmpty());
        assertTrue(VideoConfig.get(ctx, 103).isForceWatching("download"));
        assertTrue(VideoConfig.get(ctx, 102).isOnlyWifi("download"));
        assertFalse(VideoConfig.get(ctx, 101).isOnlyWifi("download"));
        assertTrue(VideoAdSdk.getServerTime(ctx) > 0 && VideoAdSdk.getLastClientTime(ctx) > 0);
        assertEquals("f1", PrefsStore.getString("fbid101", ""));
        assertEquals("u", PrefsStore.getString("ugid", ""));
        boolean[] nine = {false};
        // Listener for event type 9, which is expected to fire once the explicit
        // ServerConfigLoader.load below finishes.
        EventDispatcher.instance.addListener(9, (t, k, v) -> nine[0] = true);
        new ServerConfigLoader(ctx).load();
        waitFor(() -> nine[0]);
        // Switching to "dev" and back to the server URL leaves isDebug true; only "prod" clears
        // it.
        VideoAdSdk.setEnvironment("dev");
        VideoAdSdk.setEnvironment(server.url());
        assertTrue(VideoAdSdk.isDebug());
        VideoAdSdk.setEnvironment("prod");
        assertFalse(VideoAdSdk.isDebug());
    }

    @Test
    public void loaderKeepsTenAdsAndHandsOverADownloadedPlayer() throws Exception {
        // Fourteen ads are offered. v2019, the tenth (k = 9), is cached while v20110 (k = 10) is
        // not, so the loader keeps ten.
        count = 14;
        loader(201, "false");
        waitFor(() -> got.containsKey(2013));
        assertTrue(((AdPlayer) got.get(2013)).isReady());
        assertNotNull(item("v2019"));
        assertNull(item("v20110"));
    }

    @Test
    public void statsReachTheProvider() throws Exception {
        loader(207, "false");
        // A "vde" event shows the loader has delivered, so item v2070 exists before messages are
        // dispatched for it.
        waitFor(() -> events.stream().anyMatch(e -> e.contains("\"vde\"")));
        float[] points = {0.25f, 0.5f, 0.75f, 0.1f};
        for (float p : points) {
            EventDispatcher.EventMessage m = new EventDispatcher.EventMessage();
            m.data = item("v2070");
            m.value = p;
            // The channel is 1048563 plus the placement id, and progress messages are tagged
            // "PKP".
            EventDispatcher.instance.dispatch(1048563 + 207, "PKP", m);
        }
        EventDispatcher.EventMessage m = new EventDispatcher.EventMessage();
        m.data = item("v2070");
        EventDispatcher.instance.dispatch(1048563 + 207, "RAC", m);
        String all = String.join("\n", events);
        for (String vs : new String[]{"100", "101", "102", "0"}) {
            assertTrue(vs, all.contains("download{\"key\":\"show\",\"sid\":207,\"vs\":" + vs + ","));
        }
        // Splitting on the text and subtracting one counts its occurrences: exactly two show
        // reports carry vs 102.
        assertEquals(2, all.split("\"vs\":102,").length - 1);
    }

    @Test
    public void emptyLoadsRetrySixTimesThenError1001() throws Exception {
        // With no ads and no saved config, every load comes back empty.
        count = 0;
        loader(202, null);
        // Each round waits for the nth load, then advances the clock 20 seconds so the scheduled
        // retry becomes due. Seven loads are the first plus six retries.
        for (int i = 1; i <= 7; i++) {
            int n = i;
            waitFor(() -> loads == n);
            idleAll(20000);
        }
        waitFor(() -> got.containsKey(2024));
        // Still 7 after the error arrives, so no further retry follows it.
        assertEquals(7, loads);
        assertEquals(1001, ((AdError) got.get(2024)).getErrorCode());
    }

    @Test
    public void failedDownloadIsRetriedOnceThenError() throws Exception {
        file = "missing.mp4";
        loader(203, "false");
        // Polls until the item exists and has settled in ERROR after its download attempts against
        // the missing file.
        waitFor(() -> item("v2030") != null && item("v2030").getDownloadState() == DownloadState.ERROR);
        assertEquals(1, item("v2030").videoHeight);
    }

    @Test
    public void failedDownloadWhoseRetryWaitsForNetworkIsRetriedOnWifi() throws Exception {
        file = "missing.mp4";
        CountDownLatch gate = new CountDownLatch(1);
        // A blocked download occupies the single download thread, so the ad's download queues
        // behind it and stays DOWNLOADING.
        queueDownload(server.url() + "/files/none", gate);
        loader(206, "false");
        waitFor(() -> item("v2060") != null && item("v2060").getDownloadState() == DownloadState.DOWNLOADING);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network, a retry of the failing download must wait.
        cm.setActiveNetworkInfo(null);
        gate.countDown();
        // A second blocker queued after the ad's download completes only after that download has
        // run and failed, since the thread takes downloads in turn.
        assertTrue(queueDownload(server.url() + "/files/none", gate).await(10, TimeUnit.SECONDS));
        assertEquals(DownloadState.DOWNLOADING, item("v2060").getDownloadState());
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast with Wi-Fi up releases the waiting retry, which fails again
        // and ends in ERROR.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> item("v2060").getDownloadState() == DownloadState.ERROR);
    }

    @Test
    public void batchReplacedWhileTheLoaderScansItIsScannedAgain() throws Exception {
        count = 2;
        // Pre-fetches the file behind ad v2080 so its download finishes quickly once the loader
        // scans the batch.
        assertTrue(queueDownload(server.url() + "/files/video.mp4?n=2080", new CountDownLatch(0)).await(10, TimeUnit.SECONDS));
        Thread[] reload = {null};
        VideoAdSdk.saveVideoConfig(ctx, 208, "{\"download\":{\"onlyWifi\":false}}");
        DownloadAdLoader l = new DownloadAdLoader(ctx, 208, 0);
        l.addListener((t, d) -> {
            if (t == 3 && reload[0] == null) { // a second load arrives mid-scan
                // Pushes a second batch through the same listener from another thread, so loads
                // reaches 2 while the first callback is still running.
                reload[0] = new Thread(() -> new Host().loadAds(ctx, 208, 1, last, 20));
                reload[0].start();
                try { reload[0].join(500); } catch (InterruptedException e) { }
            }
        });
        l.start(ctx, null);
        // Passes only if the replaced batch is scanned again and its cached ad still reaches
        // READY.
        waitFor(() -> loads == 2 && item("v2080").getDownloadState() == DownloadState.READY);
    }

    @Test
    public void readyNeedsMoreThan50000Bytes() throws Exception {
        AdItem ad = new AdItem(new NativeAd("1", "t", "b", "Go", "v", "u", 0), 1);
        ad.setDownloadState(DownloadState.READY);
        ad.setFilePath("f");
        DownloadPlayer player = new DownloadPlayer(ad, 1);
        // Writes to the downloader's cached file for the item's path "f". Readiness is checked
        // while the stream is open, after 50000 bytes and then after 50001.
        try (FileOutputStream out = new FileOutputStream(VideoDownloader.getInstance().getCachedFile("f"))) {
            out.write(new byte[50000]);
            assertFalse(player.isReady());
            out.write(1);
        }
        assertTrue(player.isReady());
    }

    @Test
    public void downloadsWaitForWifiAndForConfig() throws Exception {
        // Pid 205 allows downloads only on Wi-Fi, and pid 204 has no saved config.
        loader(205, "true");
        loader(204, null);
        waitFor(() -> item("v2050") != null && item("v2040") != null);
        // Flushes due work so both items have had the chance to start downloading, yet neither
        // leaves NOT_DOWNLOAD.
        idleAll(0);
        assertEquals(DownloadState.NOT_DOWNLOAD, item("v2050").getDownloadState());
        assertEquals(DownloadState.NOT_DOWNLOAD, item("v2040").getDownloadState());
        VideoAdSdk.saveVideoConfig(ctx, 204, "{\"download\":{\"onlyWifi\":false}}");
        // Once a config exists for 204 and the server config is reloaded, 204's download proceeds
        // and reports 2043. Pid 205 still waits for Wi-Fi.
        new ServerConfigLoader(ctx).load();
        waitFor(() -> got.containsKey(2043));
        assertFalse(got.containsKey(2053));
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> got.containsKey(2053));
    }

    @Test
    public void priorityPrefsAndAdItem() {
        AdPriorityConfig c = AdPriorityConfig.parse(5, "{\"sid\":7,\"priority\":[\"download\"],\"wt\":{\"download\":5000}}");
        assertEquals(7, c.slotId);
        assertEquals(5000L, (long) c.timeouts.get("download"));
        // An empty config string falls back to the single priority "download".
        assertEquals(List.of("download"), AdPriorityConfig.parse(5, "").priorities);
        PrefsStore.putBoolean("MUTE_DEFAULT", false);
        assertFalse(PrefsStore.getBoolean("MUTE_DEFAULT", true));
        AdItem ad = new AdItem(new NativeAd("42", "t", "b", "Go", "v1", "http://x/v.mp4", 1500), 3);
        int[] clicks = {0};
        View v = new View(ctx);
        // The click on v reaches this callback once. After ad.destroy() the second click does not,
        // so clicks stays 1.
        ad.registerView(v, () -> clicks[0]++);
        v.performClick();
        ad.setDownloadState(DownloadState.READY);
        Parcel p = Parcel.obtain();
        ad.writeToParcel(p, 0);
        p.setDataPosition(0);
        AdItem back = AdItem.CREATOR.createFromParcel(p);
        // Restored from the parcel, the unique key joins video id "v1" with ad id "42".
        assertEquals("v142", back.getUniqueKey());
        assertEquals("t", back.adTitle);
        assertEquals(3, back.index);
        assertEquals("http://x/v.mp4", back.videoToken);
        assertEquals(1500, back.keyMillis);
        assertEquals(DownloadState.READY, back.getDownloadState());
        ad.destroy();
        v.performClick();
        assertEquals(1, clicks[0]);
    }
}

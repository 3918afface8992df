package com.duapps.ad.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaPlayer;
import android.view.*;
import android.widget.VideoView;

import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.video.base.AdCache;
import com.duapps.ad.video.core.*;
import com.duapps.ad.video.download.*;
import com.duapps.ad.video.model.AdItem;

import java.util.*;
import java.util.concurrent.*;

import org.apache.http.NameValuePair;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoFullScreenActivityTest {
    Context app = RuntimeEnvironment.getApplication();
    List<Object[]> told = new CopyOnWriteArrayList<>();
    List<String> stats = new CopyOnWriteArrayList<>();
    StandInServer server;
    AdItem item;

    @After
    public void stop() {
        server.stop();
    }

    /** A started loader of pid (apart from other tests' pids) with two ads. */
    void start(int pid, int keyMillis, boolean force) throws Exception {
        server = StandInServer.start();
        VideoAdSdk.setEnvironment(server.url());
        VideoAdSdk.init(app, "{\"video\":[{\"pid\":" + pid + "}]}", new DefaultAdProvider() {
            public void reportEvent(Context c, String k, String v) { stats.add(v); }
            public void reportEvent(Context c, String k) { }
            public List<NameValuePair> getExtraParams(Context c) { return List.of(); }
            public List<String> getPlacementIds(Context c, int p, String t) { return null; }
            public void loadAds(Context c, int p, int n, AdListArrivalListener l, int from) {
                String url = server.url() + "/files/video.mp4?play=" + p;
                l.onAdLoaded(List.of(new NativeAd("1", "t", "b", "Go", "p" + p, url, keyMillis),
                        new NativeAd("2", "t", "b", "Go", "p" + p, url + "b", keyMillis)));
            }
        });
        VideoAdSdk.saveVideoConfig(app, pid, "{\"download\":{\"onlyWifi\":false,\"forceWatching\":" + force + "}}");
        DownloadAdLoader loader = new DownloadAdLoader(app, pid, 0);
        loader.addListener((type, data) -> told.add(new Object[]{type, data}));
        loader.start(app, null);
    }

    /** The nth thing of this type the loader told, waited for. */
    Object told(int type, int nth) throws Exception {
        List<Object> found = new ArrayList<>();
        for (int i = 0; i < 200 && found.size() < nth; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            found.clear();
            for (Object[] t : told) if ((int) t[0] == type) found.add(t[1]);
        }
        return found.get(nth - 1);
    }

    /** Plays the nth ready ad; returns the screen: video, mute, close, call to action. */
    ViewGroup play(int pid, int nth) throws Exception {
        ((DownloadPlayer) told(3, nth)).play(app, pid);
        Intent intent = shadowOf((android.app.Application) app).getNextStartedActivity();
        item = AdCache.getInstance().get(intent.getStringExtra("adData"));
        return (ViewGroup) Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup().get()
                .<ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    static ShadowVideoView video(ViewGroup screen) {
        return shadowOf((VideoView) screen.getChildAt(0));
    }

    boolean reported(String s) {
        return stats.stream().anyMatch(e -> e.contains(s));
    }

    @Test
    public void playsClickedAndClosedAdsAndReportsThem() throws Exception {
        start(401, 0, false);
        ViewGroup screen = play(401, 1);
        MediaPlayer mp = new MediaPlayer();
        video(screen).getOnPreparedListener().onPrepared(mp);
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0); // muted by default
        screen.getChildAt(1).performClick();
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0);
        assertFalse(PrefsStore.getBoolean("MUTE_DEFAULT", true));
        assertEquals(AdItem.DownloadState.PLAYED, item.getDownloadState());
        assertNotNull(told(3, 2)); // the next download started
        screen.getChildAt(3).performClick();
        assertEquals(1, told.stream().filter(t -> (int) t[0] == 1).count());
        assertTrue(reported("\"sid\":401,\"vs\":0"));
        video(screen).getOnCompletionListener().onCompletion(null);
        screen.getChildAt(2).performClick();
        assertTrue(((AdResult) told(2, 1)).isWatchComplete());

        screen = play(401, 2); // closed before completion
        video(screen).getOnPreparedListener().onPrepared(new MediaPlayer());
        screen.getChildAt(2).performClick();
        assertFalse(((AdResult) told(2, 2)).isWatchComplete());
    }

    @Test
    public void forceWatchingHidesCloseUntilCompletion() throws Exception {
        start(403, 0, true);
        ViewGroup screen = play(403, 1);
        View close = screen.getChildAt(2);
        video(screen).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(View.GONE, close.getVisibility());
        video(screen).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void keyPointIsReportedOncePassed() throws Exception {
        start(404, 2500, false);
        ViewGroup screen = play(404, 1);
        video(screen).setDuration(10000);
        video(screen).getOnPreparedListener().onPrepared(new MediaPlayer());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(reported("\"sid\":404,\"vs\":100"));
        ((VideoView) screen.getChildAt(0)).seekTo(3000);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(reported("\"sid\":404,\"vs\":100"));
    }
}

/*
 * Runs the video ad SDK, the placement ads manager and the leaderboard plug-in in one Robolectric
 * test, and prints what each one gives back. run starts a local server and points the video SDK
 * and the ads manager at its address, then stops it before the leaderboard step, which needs no
 * server. Callbacks may arrive on background threads, so results go into copy-on-write lists, and
 * waitFor polls those lists while pumping the main looper. The video step must keep its order:
 * loader ready, play, build the started screen, fire prepared and completion, then press back to
 * close.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.video.AdResult;
import com.duapps.ad.video.VideoFullScreenActivity;
import com.duapps.ad.video.base.AdPlayer;
import com.duapps.ad.video.core.DefaultAdProvider;
import com.duapps.ad.video.core.VideoAdSdk;
import com.duapps.ad.video.download.DownloadAdLoader;
import com.google.android.gms.games.Games;
import com.welriren.AdError;
import com.welriren.IAdListener;
import com.welriren.MntAdConfig;
import com.welriren.MntBuild;
import com.welriren.impl.ads.AdManager;

import org.apache.http.NameValuePair;
import org.cocos2dx.help.plugin.PubGoogleLeaderboard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * A host app's part, run under Robolectric against the stand-in server: the video SDK, the ads SDK
 * and the leaderboard plug-in, each printing what it gives back.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the video loader and the ad requests give back, in order. */
    private final List<Object> players = new CopyOnWriteArrayList<Object>();
    /**
     * Gets every loader event that is not type 3, because there is only one listener; the cast at
     * the end of video relies on the first such event being the type-2 AdResult.
     */
    private final List<Object> closed = new CopyOnWriteArrayList<Object>();
    /**
     * Filled by the four requests' error and load-finish callbacks; each request adds exactly one
     * entry.
     */
    private final List<Object> ads = new CopyOnWriteArrayList<Object>();

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        // The finally stops the server even when a wait times out and throws an AssertionError.
        try {
            video(server.url());
            ads(server.url());
        } finally {
            server.stop();
        }
        // Runs after the server is stopped because this step uses no server address.
        leaderboard();
    }

    private void video(final String serverUrl) throws Exception {
        VideoAdSdk.setEnvironment(serverUrl);
        // The JSON names pid 101, the same pid the loader below is built for. The provider gives
        // printed stats, no extra params, the tpid as the only placement and a fixed one-ad list.
        VideoAdSdk.init(app, "{\"video\":[{\"pid\":101}]}", new DefaultAdProvider() {
            public void reportEvent(Context context, String key, String value) {
                System.out.println("video stats: " + key + " " + value);
            }

            public void reportEvent(Context context, String key) {
                System.out.println("video stats: " + key);
            }

            public List<NameValuePair> getExtraParams(Context context) {
                return new ArrayList<NameValuePair>();
            }

            public List<String> getPlacementIds(Context context, int pid, String tpid) {
                return Collections.singletonList(tpid);
            }

            // Answers every load with the same single native ad, whose video the local server
            // serves; the page and source arguments are ignored.
            public void loadAds(Context context, int pid, int page, AdListArrivalListener listener, int from) {
                listener.onAdLoaded(Collections.singletonList(new NativeAd("1", "Example", "An example video ad",
                        "Install", "video1", serverUrl + "/files/video.mp4", 2000)));
            }
        });
        DownloadAdLoader loader = new DownloadAdLoader(app, 101, 0);
        // Type 3 carries the ready AdPlayer, as BaseLoader documents; every other type goes to
        // closed.
        loader.addListener((type, data) -> (type == 3 ? players : closed).add(data));
        loader.start(app, null);
        // Polls for up to 20 s until the loader reports a ready player.
        waitFor(() -> !players.isEmpty());
        AdPlayer player = (AdPlayer) players.get(0);
        System.out.println("video: ready player " + player.getType() + ", ready " + player.isReady());

        // Playing starts the full-screen activity through the application. Robolectric only
        // records that intent, so the next lines fetch it and build the screen by hand.
        player.play(app, 101);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VideoFullScreenActivity> screen =
                Robolectric.buildActivity(VideoFullScreenActivity.class, intent).setup();
        // The VideoView is created in code without an id, so it is found by walking the decor
        // view's tree.
        VideoView video = find((ViewGroup) screen.get().getWindow().getDecorView(), VideoView.class);
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Robolectric plays no media, so the captured listeners are called by hand with a fresh
        // MediaPlayer. Prepared sends the start event, and completion makes the close button
        // visible.
        shadowOf(video).getOnPreparedListener().onPrepared(mediaPlayer);
        shadowOf(video).getOnCompletionListener().onCompletion(mediaPlayer);
        // Back closes only when the close button is visible, which completion has just made sure
        // of; closing leads to the loader's type-2 AdResult.
        screen.get().onBackPressed();
        waitFor(() -> !closed.isEmpty());
        AdResult result = (AdResult) closed.get(0);
        System.out.println("video: ad result, watch complete " + result.isWatchComplete() + ", shown " + result.isShown());
    }

    private void ads(String serverUrl) throws Exception {
        // The server address travels in the config, so all four requests go to the local server.
        AdManager.init(app, "example-app-key", new MntAdConfig("example").setServerUrl(serverUrl));
        // One request each for a banner, rectangle, interstitial and native placement.
        for (String placement : new String[] {"banner1", "rect1", "inter1", "native1"}) {
            AdManager.requestAd(new MntBuild(app, placement, new IAdListener() {
                public void onAdClicked() {
                }

                public void onAdClosed() {
                }

                public void onAdError(AdError adError) {
                    ads.add(adError);
                }

                public void onAdLoadFinish(Object obj) {
                    ads.add(obj);
                }

                public void onAdShowed() {
                }
            }));
        }
        // Each request answers once, by error or by load, so four entries mean every request has
        // finished.
        waitFor(() -> ads.size() == 4);
        for (Object ad : ads) {
            System.out.println("ads: delivered " + ad.getClass().getSimpleName());
        }
    }

    private void leaderboard() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        PubGoogleLeaderboard board = new PubGoogleLeaderboard(game, new PubGoogleLeaderboard.LeaderListener() {
            public ArrayList<String> of_get_ids_list() {
                return new ArrayList<String>(Collections.singletonList("example_board"));
            }

            public ArrayList<Long> of_get_score_list() {
                return new ArrayList<Long>(Collections.singletonList(0L));
            }
        });
        // The main looper is idled after sign-in and after show, so any work they posted runs
        // before the next step.
        board.of_signin();
        ShadowLooper.idleMainLooper();
        board.of_submit(0, 4200L);
        board.of_show();
        ShadowLooper.idleMainLooper();
        // The last part prints the intent of the activity that show started for a result.
        System.out.println("leaderboard: signed in " + board.of_is_signed() + ", submitted "
                + Games.Leaderboards.SUBMITTED + ", shown " + shadowOf(game).getNextStartedActivityForResult().intent);
    }

    /**
     * Depth-first search of the view tree: each child is tested before its own subtree is
     * searched, and the first match is returned; gives null when no view of the type exists.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = type.isInstance(child) ? child
                    : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    /** Lets background work and the main looper run until the condition holds, 20 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 100 ms make the 20 s limit. The check runs before each round, so a
        // condition that already holds returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // Checked once more, because the last round's sleep may have let the condition become
        // true.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}

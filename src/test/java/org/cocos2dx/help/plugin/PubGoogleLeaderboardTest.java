/*
 * Robolectric tests of PubGoogleLeaderboard running on the GameHelper stub, where sign-in always
 * succeeds at once, and on a Leaderboards stub that records submissions as "id=score" in a static
 * SUBMITTED list. Each test builds a board from id and score lists supplied by a LeaderListener.
 * It calls the board's sign-in, show or submit methods, then idles the main looper so posted work
 * runs before the list and the started intents are checked.
 */
package org.cocos2dx.help.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.games.Games.Leaderboards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PubGoogleLeaderboardTest {
    Activity activity;

    @Before
    public void setUp() {
        // SUBMITTED is static, so it must be cleared before each test.
        Leaderboards.SUBMITTED.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The listener hands out fresh copies, so the board cannot alter the test's immutable lists.
     */
    PubGoogleLeaderboard board(List<String> ids, List<Long> scores) {
        return new PubGoogleLeaderboard(activity, new PubGoogleLeaderboard.LeaderListener() {
            public ArrayList<String> of_get_ids_list() { return new ArrayList<>(ids); }
            public ArrayList<Long> of_get_score_list() { return new ArrayList<>(scores); }
        });
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void signinSubmitsEveryScoreOnlyWhenListsPair() {
        PubGoogleLeaderboard b = board(List.of("a", "b"), List.of(1L, 2L));
        b.of_signin();
        idle();
        assertTrue(b.of_is_signed());
        // Sign-in submits each id with the score at the same index.
        assertEquals(List.of("a=1", "b=2"), Leaderboards.SUBMITTED);

        Leaderboards.SUBMITTED.clear();
        // One score for two ids: nothing at all is submitted.
        board(List.of("a", "b"), List.of(1L)).of_signin();
        idle();
        assertEquals(List.of(), Leaderboards.SUBMITTED);
    }

    @Test
    public void showSignsInThenOpensOneOrAllBoards() {
        for (List<String> ids : List.of(List.of("a"), List.of("a", "b"), List.<String>of())) {
            PubGoogleLeaderboard b = board(ids, List.of());
            b.of_show();
            idle();
            assertTrue(b.of_is_signed());
            IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(PubGoogleLeaderboard.RC_REQUEST, r.requestCode);
            // With exactly one id, show opens that board, passing the id as EXTRA_ID. With none or
            // several it opens the all-boards screen with no id.
            assertEquals(ids.size() == 1 ? Leaderboards.ACTION_ONE : Leaderboards.ACTION_ALL, r.intent.getAction());
            assertEquals(ids.size() == 1 ? "a" : null, r.intent.getStringExtra(Leaderboards.EXTRA_ID));
        }
    }

    @Test
    public void submitBeforeSigninKeepsScoreThenSubmitsInRangeOnly() {
        PubGoogleLeaderboard b = board(List.of("a", "b"), List.of());
        // Submitting before sign-in signs in first and then sends the kept score, so "b=5".
        b.of_submit(1, 5L);
        idle();
        assertTrue(b.of_is_signed());
        b.of_submit(2, 6L);
        // Indexes 2 and -1 fall outside the two ids, so only "b=5" reaches SUBMITTED.
        b.of_submit(-1, 7L);
        idle();
        assertEquals(List.of("b=5"), Leaderboards.SUBMITTED);
    }

    @Test
    public void submitWithoutSigninOnlyWhenSignedIn() {
        PubGoogleLeaderboard b = board(List.of("a"), List.of());
        // Neither variant signs in, so both calls are dropped.
        b.of_submit_without_signin(0, 3L);
        b.of_submit_without_login(0, 4L);
        idle();
        assertFalse(b.of_is_signed());
        assertEquals(List.of(), Leaderboards.SUBMITTED);
        b.of_signin();
        idle();
        b.of_submit_without_signin(0, 3L);
        b.of_submit_without_login(0, 4L);
        idle();
        assertEquals(List.of("a=3", "a=4"), Leaderboards.SUBMITTED);
    }

    @Test
    public void lifecycleReachesHelper() {
        PubGoogleLeaderboard b = board(List.of("a"), List.of());
        b.OnStart();
        assertFalse(b.of_is_signed());
        // Without a stored earlier sign-in, OnStart fails the sign-in, and the board counts it in
        // ggs_signin_count.
        assertEquals(1, b.ggs_signin_count);
        b.onActivityResult(com.common.util.GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
        assertTrue(b.of_is_signed());
        b.OnStop();
        assertFalse(b.of_is_signed());
        b.OnStart();
        // After the result-based sign-in is remembered, OnStart signs in silently.
        assertTrue(b.of_is_signed());
    }

    @Test
    public void internetFollowsConnectivity() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both networks disconnected: no internet. Wi-Fi alone connected is enough.
        net(cm, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        net(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertFalse(PubGoogleLeaderboard.isConnectedToInternet(activity));
        net(cm, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertTrue(PubGoogleLeaderboard.isConnectedToInternet(activity));
    }

    static void net(ShadowConnectivityManager cm, int type, NetworkInfo.State state) {
        // Replaces the network info for one connection type with a new one in the given state.
        cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }
}

// Stand-in for Google Play games' Games.Leaderboards (the game server is not rebuilt): the board
// screens are plain Intents, and submitted scores are kept in SUBMITTED ("id=score", in order).
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class Games {
    public static final class Leaderboards {
        public static final String ACTION_ALL = "com.google.android.gms.games.SHOW_LEADERBOARDS";
        public static final String ACTION_ONE = "com.google.android.gms.games.SHOW_LEADERBOARD";
        public static final String EXTRA_ID = "leaderboardId";
        public static final List<String> SUBMITTED = new ArrayList<>();

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_ALL);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String id) {
            return new Intent(ACTION_ONE).putExtra(EXTRA_ID, id);
        }

        public static void submitScore(GoogleApiClient client, String id, long score) {
            if (!client.isConnected())
                throw new IllegalStateException("GoogleApiClient is not connected");
            SUBMITTED.add(id + "=" + score);
            Log.i("Games", "kept score " + score + " for " + id);
        }
    }
}

// Stand-in for the games sign-in helper (BaseGameUtils' GameHelper over Google Play games sign-in,
// not rebuilt): signing in always succeeds; a sign-in is remembered in the app's SharedPreferences
// so that onStart signs in silently next time.
package com.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    /** Request code of the sign-in screen whose result onActivityResult takes. */
    public static final int RC_RESOLVE = 9001;
    static final String KEY = "signed_in_before";

    final SharedPreferences prefs;
    final GoogleApiClient client = new GoogleApiClient();
    GameHelperListener listener;

    /** clients: the services asked for (1 = games); the stand-in has only the one. */
    public GameHelper(Activity activity, int clients) {
        prefs = activity.getApplicationContext().getSharedPreferences("game_helper", Context.MODE_PRIVATE);
    }

    public void setup(GameHelperListener l) {
        listener = l;
    }

    public void onStart(Activity activity) {
        if (prefs.getBoolean(KEY, false))
            signIn();
        else
            listener.onSignInFailed();
    }

    public void onStop() {
        client.setConnected(false);
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    /**
     * Unlike the real helper, which opens Google Play's sign-in flow and reports the outcome
     * later, this stub connects and calls onSignInSucceeded before returning.
     */
    public void beginUserInitiatedSignIn() {
        signIn();
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    /** The sign-in screen's answer: accepted signs in, anything else fails. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE)
            return;
        if (resultCode == Activity.RESULT_OK)
            signIn();
        else
            listener.onSignInFailed();
    }

    void signIn() {
        client.setConnected(true);
        prefs.edit().putBoolean(KEY, true).apply();
        listener.onSignInSucceeded();
    }
}

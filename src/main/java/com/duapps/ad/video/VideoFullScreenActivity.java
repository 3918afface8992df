/*
 * Plays one cached ad video full screen. The ad is looked up in AdCache by the intent's adData
 * key, and the screen finishes at once if the ad is missing. Player events become pairs of
 * dispatches through send: RVS on start, RVE on completion, RAC on click, and RVC with RVCC on
 * close. A main-thread polling loop reports the key point once. leave is reached from both finish
 * and onDestroy, but gone lets it run only once: it stops playback, sends RAD and destroys the
 * item.
 */
package com.duapps.ad.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.duapps.ad.video.base.AdCache;
import com.duapps.ad.video.core.PrefsStore;
import com.duapps.ad.video.media.EventDispatcher;
import com.duapps.ad.video.media.VideoDownloader;
import com.duapps.ad.video.model.AdItem;

/**
 * Plays a downloaded ad's video full screen (DownloadPlayer starts it). It tells the loader what
 * happens through EventDispatcher: on 65281 + pid with the AdItem, on 1048563 + pid (stats) with
 * an EventMessage.
 */
public class VideoFullScreenActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, AdItem.ClickListener, Runnable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdItem item;
    private VideoView videoView;
    private Button muteButton;
    private Button closeButton;
    private MediaPlayer player;
    private boolean forceWatching;
    private boolean muted;
    private boolean started;
    private boolean completed;
    /**
     * True once the screen has left, or when it never had an item; this makes leave do nothing, so
     * a null item is never touched.
     */
    private boolean gone;
    /**
     * Playback position in milliseconds, saved in onPause and restored in onResume.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        item = AdCache.getInstance().get(intent.getStringExtra("adData"));
        if (item == null) { // the ad is gone (e.g. the process was restarted)
            gone = true;
            finish();
            return;
        }
        // Forced watching hides the close button until completion, and that also blocks back.
        forceWatching = intent.getBooleanExtra("FORCE_WATCHING", false);
        // Defaults to muted. The mute button saves its choice to PrefsStore under the same key,
        // but this screen reads the flag only from the intent.
        muted = intent.getBooleanExtra("MUTE_DEFAULT", true);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        // -1 is MATCH_PARENT, so the video fills the frame; the -2 in addButton is WRAP_CONTENT.
        root.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        muteButton = addButton(root, null, Gravity.TOP | Gravity.START);
        closeButton = addButton(root, "X", Gravity.TOP | Gravity.END);
        Button cta = addButton(root, item.callToAction, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setContentView(root);
        showMute();
        closeButton.setVisibility(forceWatching ? View.GONE : View.VISIBLE);
        muteButton.setOnClickListener(v -> {
            muted = !muted;
            PrefsStore.putBoolean("MUTE_DEFAULT", muted);
            showMute();
        });
        closeButton.setOnClickListener(v -> {
            send("RVC", "RVCC");
            finish();
        });
        // The ad SDK handles the click on the call to action; onClicked follows it.
        item.registerView(cta, this);

        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        // The file name stored in the item is resolved against the downloader's cache folder.
        videoView.setVideoPath(VideoDownloader.getInstance().getCachedFile(item.getFilePath()).getAbsolutePath());
    }

    private Button addButton(FrameLayout root, String text, int gravity) {
        Button button = new Button(this);
        button.setText(text);
        root.addView(button, new FrameLayout.LayoutParams(-2, -2, gravity));
        return button;
    }

    /** Shows the mute state and applies it to the player once prepared. */
    private void showMute() {
        muteButton.setText(muted ? "Sound on" : "Mute");
        if (player != null) {
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on first show, when position is 0; after onPause it resumes where playback
        // stopped.
        videoView.seekTo(position);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoView is null when onCreate ended early because the item was missing.
        if (videoView != null) {
            position = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The MediaPlayer is kept so that a later mute toggle can set its volume.
        player = mp;
        showMute();
        if (!started) { // prepared again after the screen comes back: started once only
            started = true;
            send("RVS", "RVS");
            // No polling happens when the ad has no key point, that is keyMillis 0 or less.
            if (item.keyMillis > 0) {
                handler.post(this);
            }
        }
    }

    /** Polls the position until playback passes the ad's key point, then sends PKP once. */
    @Override
    public void run() {
        int duration = videoView.getDuration();
        // A duration of 0 or less is not yet known, so polling goes on. Example: keyMillis 5000 in
        // a 20000 ms video sends value 0.25 once the position reaches 5000, and the loop then
        // stops. If the video completes first, polling stops without sending.
        if (duration > 0 && videoView.getCurrentPosition() >= item.keyMillis) {
            EventDispatcher.EventMessage message = message();
            message.value = (float) item.keyMillis / duration;
            EventDispatcher.instance.dispatch(1048563 + item.index, "PKP", message);
        } else if (!completed) {
            handler.postDelayed(this, 200);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        completed = true;
        // Completion always shows the close button, even under forced watching, so the user can
        // now leave.
        closeButton.setVisibility(View.VISIBLE);
        send("RVE", "RVE");
    }

    /** The ad was clicked through the call to action. */
    @Override
    public void onClicked() {
        send("RAC", "RAC");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the close button is hidden; otherwise it goes through the same
        // close path, with its RVC event.
        if (closeButton.getVisibility() == View.VISIBLE) {
            closeButton.performClick();
        }
    }

    @Override
    public void finish() {
        leave();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Covers a screen destroyed without finish; gone keeps leave from running twice.
        leave();
        super.onDestroy();
    }

    /** Runs once when the screen goes away: RAD, then the item is destroyed. */
    private void leave() {
        if (!gone) {
            gone = true;
            // The poll is removed first, so run cannot read the item after it is destroyed.
            handler.removeCallbacks(this);
            videoView.stopPlayback();
            EventDispatcher.instance.dispatch(65281 + item.index, "RAD", item);
            item.destroy();
        }
    }

    private EventDispatcher.EventMessage message() {
        EventDispatcher.EventMessage message = new EventDispatcher.EventMessage();
        message.data = item;
        // sticky carries the mute state and synchronous carries the forced-watching flag; the
        // receivers decide what they mean.
        message.sticky = muted;
        message.synchronous = forceWatching;
        return message;
    }

    /** Sends key on the loader's channel and statsKey on the stats channel. */
    private void send(String key, String statsKey) {
        EventDispatcher.instance.dispatch(65281 + item.index, key, item);
        EventDispatcher.instance.dispatch(1048563 + item.index, statsKey, message());
    }
}

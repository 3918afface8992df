package com.duapps.ad.video.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.duapps.ad.video.VideoFullScreenActivity;
import com.duapps.ad.video.base.AdPlayer;
import com.duapps.ad.video.base.VideoConfig;
import com.duapps.ad.video.core.PrefsStore;
import com.duapps.ad.video.core.VideoAdSdk;
import com.duapps.ad.video.media.SdkLog;
import com.duapps.ad.video.media.VideoDownloader;
import com.duapps.ad.video.model.AdItem;

import java.io.File;

/**
 * 从sdcard文件中进行播放
 */
public class DownloadPlayer implements AdPlayer {

    private static final String logTag = DownloadPlayer.class.getSimpleName();
    private final AdItem adInfo;
    private final int adIndex;

    public DownloadPlayer(AdItem adInfo, int index) {
        this.adInfo = adInfo;
        this.adIndex = index;
    }

    @Override
    public String getType() {
        return "download";
    }

    /**
     * Opens the full-screen activity only when isReady passes. Otherwise only a note is saved, and
     * no activity starts.
     */
    @Override
    public void play(Context context, int index) {
        if (isReady()) {
            VideoConfig config = VideoConfig.get(context, index);
            SdkLog.log(logTag, "playing video origin url is:" + adInfo.videoToken);
            Intent i = new Intent(context, VideoFullScreenActivity.class);
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            if (!(context instanceof Activity)) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Only the item's unique key is passed to the activity, not the item itself.
            i.putExtra("adData", adInfo.getUniqueKey());
            boolean isForceWatching = config.isForceWatching(getType());
            SdkLog.log(logTag, "forceWatching is:" + isForceWatching);
            i.putExtra("FORCE_WATCHING",
                    isForceWatching);
            // Sound starts muted when no MUTE_DEFAULT preference is stored.
            i.putExtra("MUTE_DEFAULT", PrefsStore.getBoolean("MUTE_DEFAULT", true));
            context.startActivity(i);
        } else {
            VideoAdSdk.log(logTag, "video file not found");
        }
    }

    @Override
    public boolean isReady() {
        // Ready needs both the READY state and a cached file larger than 50,000 bytes. A file of
        // exactly 50,000 bytes still counts as not ready.
        if (adInfo != null && adInfo.getDownloadState() == AdItem.DownloadState.READY) {
            File videoFile = VideoDownloader.getInstance().getCachedFile(adInfo.getFilePath());
            return videoFile != null && videoFile.exists() && videoFile.length() > 50 * 1000;
        }
        return false;
    }
}

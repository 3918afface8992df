/*
 * Static entry point of the video ad SDK: init stores the application context and the host's
 * AdProvider, prepares the video downloader, image loader and preference store, then reads the pid
 * list from JSON and starts a server config load. Afterwards the other methods read and write
 * preferences through PrefsStore and forward ad loading, placement IDs and extra request
 * parameters to the provider. All state is static and shared across callers, and the preference
 * methods throw until init has installed the preferences.
 */
package com.duapps.ad.video.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.video.config.ServerConfigLoader;
import com.duapps.ad.video.media.SdkLog;
import com.duapps.ad.video.media.VideoDownloader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdSdk {
    private static final String TAG = VideoAdSdk.class.getSimpleName();

    private static boolean debugMode;

    /**
     * Filled by parseConfig with each positive pid's non-empty upid.
     */
    private static SparseArray<String> upidByPid = new SparseArray<String>();

    /**
     * Pids seen in the config; getPidSet returns this same set, not a copy.
     */
    private static HashSet<Integer> pidSet = new HashSet<Integer>();

    public static Context appContext;

    /**获取上次的客户端时间*/
    public static long getLastClientTime(Context context) {
        // Returns 0 when no client time has been stored.
        return getLongPref(context, "ls_video_client", 0);
    }

    private static long getLongPref(Context context, String key, long defaultValue){
        return PrefsStore.getLong(key, defaultValue);
    }

    private static String getStringPref(Context context, String key, String defaultValue){
        return PrefsStore.getString(key, defaultValue);
    }
    /**
     * Placeholder provider used until init replaces it: it drops events, loads nothing and returns
     * the given tpid as the only placement ID.
     */
    static AdProvider provider = new DefaultAdProvider() {
        @Override
        public void reportEvent(Context context, String key, String value) {

        }

        @Override
        public void reportEvent(Context context, String key) {

        }

        @Override
        public List<NameValuePair> getExtraParams(Context context) {
            return new ArrayList<NameValuePair>();
        }

        @Override
        public List<String> getPlacementIds(Context context, int pid, String tpid) {
            List<String> fbids = new ArrayList<String>(2);
            fbids.add(tpid);
            return fbids;
        }

        @Override
        public void loadAds(Context context, int pid, int pageNum, AdListArrivalListener listener, int from) {

        }

    };

    /**
     * With the placeholder provider this yields a one-element list holding "download".
     */
    public static List<String> getDownloadUrls(Context context, int pid){
        return provider.getPlacementIds(context, pid, "download");
    }

    public static void loadAds(Context context, int pid, int ts, AdListArrivalListener listener, int from){
        provider.loadAds(context, pid, ts, listener, from);
    }


    public static void saveVideoConfig(Context context, int pid, String vc){
        // Stored per pid under "video_config_" plus the pid, e.g. pid 7 uses key video_config_7;
        // getVideoConfig reads the same key.
        saveStringPref(context, "video_config_" + pid, vc);
    }

    /**
     * Save server time
     */
    public static void saveServerTime(Context context,long time) {
        saveLongPref(context, "ls_video_server", time);
    }

    /**
     * Entries are read from the "video" array; ugid and vgid are stored under single global keys,
     * so the last non-empty value in the array wins, while fbid, the pid set and upid are recorded
     * only for pids above 0.
     */
    private static void parseConfig(Context context, String pidsJson){
        try{
            // An empty string throws IllegalArgumentException, which is not caught here and so
            // propagates out of init.
            if (TextUtils.isEmpty(pidsJson)) {
                throw new IllegalArgumentException(
                        "pidsJson cannot be null");
            }
            JSONObject jsonObject = new JSONObject(pidsJson);
            JSONArray pidArray = jsonObject.optJSONArray("video");

            if (pidArray != null) {
                int pidLen = pidArray.length();
                for (int i = 0; i < pidLen; ++i) {
                    // getJSONObject throws on a non-object entry, and the catch below then
                    // abandons the remaining entries.
                    JSONObject pInfo = pidArray.getJSONObject(i);
                    // A missing pid defaults to -1, which the pid > 0 check then skips.
                    int pid = pInfo.optInt("pid", -1);
                    String ugid = pInfo.optString("ugid");
                    String vgid = pInfo.optString("vgid");
                    String fbid = pInfo.optString("fbid");
                    if (!TextUtils.isEmpty(ugid)) { // 有些pid没有ugid
                        saveUgid(context, ugid);
                    }
                    if (!TextUtils.isEmpty(vgid)) { // 有些pid没有vgid
                        saveVgid(context, vgid);
                    }
                    if (pid > 0) {

                        if (!TextUtils.isEmpty(fbid)) {
                            saveFbid(context, pid, fbid);
                        }
                        addPid(context, pid);

                        String upid = pInfo.optString("upid");

                        if (!TextUtils.isEmpty(upid)) {
                            upidByPid.put(pid, upid);
                        }
                    }
                }
            }

        }catch (JSONException e) {
            SdkLog.log(TAG, "JSON parse Exception :" + e.getMessage());
        }
    }

    public static void init(Context context, String pidsJson, AdProvider provider){
        // Order matters: the preferences must be installed before parseConfig, which writes fbid,
        // ugid and vgid through PrefsStore and would otherwise throw.
        VideoAdSdk.appContext = context;
        VideoAdSdk.provider = provider;
        VideoDownloader.getInstance().init(VideoAdSdk.appContext, ".ducache/.video");
        ImageLoaderHelper.initImageLoader(context);
        PrefsStore.setPrefs(provider.getSharedPreferences(context));
        parseConfig(context, pidsJson);

        new ServerConfigLoader(context).load();

    }

    /**
     * Only "prod", "dev" and "test" change debugMode; any other value leaves it as it was, though
     * the environment is still passed to ServerConfigLoader.
     */
    public static void setEnvironment(String env){
        ServerConfigLoader.setEnvironment(env);

        if ("prod".equals(env)) {
            debugMode = false;
        } else if ("dev".equals(env) || "test".equals(env)) {
            debugMode = true;
        }
    }

    /**
     * Writes to the log, in debug mode only.
     */
    public static void log(String tag, String msg) {
        SdkLog.log(tag, msg);
    }

    public static boolean isDebug() {
        return debugMode;
    }


    public static String getVideoConfig(Context context, int pid) {
        // Returns an empty string when no config was saved for the pid.
        return getStringPref(context, "video_config_" + pid, "");
    }

    /**
     * Save client time as now
     */
    public static void saveClientTimeNow(Context context) {
        saveLongPref(context, "ls_video_client", System.currentTimeMillis());
    }


    /**
     * Save the PlacementId of fb
     */
    public static void saveFbid(Context context,int pid, String fbid) {
        saveStringPref(context, "fbid" + pid, fbid);
    }

    private static void saveUgid(Context context, String ugid) {
        saveStringPref(context, "ugid", ugid);
    }


    private static void saveLongPref(Context context, String key, long value){
        PrefsStore.putLong(key, value);
    }

    private static void saveStringPref(Context context, String key, String value){
        PrefsStore.putString(key, value);
    }

    public static void saveServerTimeNow(Context context) {
        saveLongPref(context, "ls_video_server", System.currentTimeMillis());
    }

    private static void saveVgid(Context context, String vgid) {
        saveStringPref(context, "vgid", vgid);
    }


    private static void addPid(Context context, int pid) {
        pidSet.add(pid);
    }

    /**
     * Get server time
     */
    public static long getServerTime(Context context) {
        // Returns 0 until a server time has been saved.
        return getLongPref(context, "ls_video_server", 0);
    }

    public static List<NameValuePair> getExtraParams(Context context){
        return provider.getExtraParams(context);
    }

    public static HashSet<Integer> getPidSet(Context context) {
        return pidSet;
    }

}

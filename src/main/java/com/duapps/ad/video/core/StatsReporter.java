/*
 * Builds JSON stats events for video ads and hands them to the SDK's current AdProvider, which
 * decides how to send them. vde and vce events go out as a single JSON string through sendEvent,
 * while download and other show-style events go through reportShow, which sends the event name and
 * a JSON payload separately. Errors while building the JSON are swallowed, so a bad value drops
 * the event silently.
 */
package com.duapps.ad.video.core;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 视频广告统计
 */
public class StatsReporter {

    /**
     * 上报vde事件
     *
     * @param reqTime tsi
     * @param logId   logId
     * @param tId     id
     * @param len     len
     */
    public static void reportVideoDownload(long reqTime, String logId, long tId, int len) {
        try {
            JSONStringer jsonStringer = new JSONStringer().object()
                    .key("key")
                    .value("vde")
                    .key("id")
                    .value(tId)
                    .key("logid")
                    .value(logId)
                    .key("tsi")
                    .value(reqTime).key("len").value(len)
                    .key("ts")
                    .value(System.currentTimeMillis()).endObject();
            // Uses the application context stored by VideoAdSdk.init rather than taking one, so
            // this needs init to have run.
            sendEvent(VideoAdSdk.appContext, jsonStringer.toString());
        } catch (JSONException ignore) {
        }


    }

    /**
     * 上报download事件
     *
     * @param context context
     * @param sid     sid
     * @param vs      vs
     * @param logId   logId
     * @param tid     ids
     * @param mute    mute
     * @param ot      ot
     */
    public static void reportDownload(Context context, int sid, int vs, String logId, long tid, int mute, int ot) {
        // Passes -1 as the video length, so reportShow adds no vpt field; the single task ID is
        // wrapped in a one-element array so it is written as the "ids" JSON array.
        dispatchShow(context, "download", sid, vs,
                -1, new StatsParam("logid", logId), new StatsParam("ids", new long[]{tid}), new StatsParam("mute", mute),
                new StatsParam("ot", ot));
    }

    /**
     * 上报vce事件
     *
     * @param context context
     * @param tid     co
     * @param reqTime tsi
     */
    public static void reportCompletion(Context context, int tid, long reqTime) {
        try {
            JSONStringer jsonStringer = new JSONStringer()
                    .object()
                    .key("key")
                    .value("vce")
                    .key("co")
                    .value(tid).key("tsi")
                    .value(reqTime).key("ts")
                    .value(System.currentTimeMillis())
                    .endObject();
            sendEvent(context, jsonStringer.toString());
        } catch (JSONException e) {
        }


    }

    /**
     * 发送event事件
     */
    private static void sendEvent(Context context, String event) {
        // Before VideoAdSdk.init replaces it, the provider is a placeholder whose reportEvent does
        // nothing, so events sent earlier are dropped.
        VideoAdSdk.provider.reportEvent(context, event);
    }


    /**
     * 统计广告事件, 事件名通过strEventKey传入
     *
     * @param context     context
     * @param strEventKey event key
     * @param sid         sid
     * @param vs          vs
     * @param videoLength vpt
     * @param params      param
     */
    public static void reportShow(Context context, String strEventKey, int sid, int vs,
                          long videoLength, StatsParam... params) {
        try {
            // The payload's "key" is always "show"; the caller's event name travels only as the
            // separate event argument to sendEventWithPayload.
            JSONStringer jsonStringer = new JSONStringer()
                    .object()
                    .key("key")
                    .value("show")
                    .key("sid")
                    .value(sid)
                    .key("vs")
                    .value(vs)
                    .key("ts")
                    .value(System.currentTimeMillis());
            if (params != null && params.length > 0) {
                for (StatsParam param : params) {
                    // Only String, Integer and long[] values are written; any other type, such as
                    // a boxed Long, is skipped without error.
                    if (param.value instanceof String || param.value instanceof Integer) {
                        jsonStringer.key(param.name).value(param.value);
                    } else if (param.value instanceof long[]) {
                        jsonStringer.key(param.name).array();
                        for (long l : (long[]) param.value) {
                            jsonStringer.value(l);
                        }
                        jsonStringer.endArray();
                    }
                }
            }
            //when video length > 0
            if (videoLength > 0) {
                // vpt is added only for a positive length, e.g. 15000 is written but 0 or -1 is
                // left out.
                jsonStringer.key("vpt").value(videoLength);
            }
            jsonStringer.endObject();
            sendEventWithPayload(context, strEventKey, jsonStringer.toString());
        } catch (Exception e) {
        }

    }

    private static void sendEventWithPayload(Context context, String event, String payload) {
        VideoAdSdk.provider.reportEvent(context, event, payload);
    }

    /**
     * A name/value pair for reportShow; the value's runtime type decides how it is serialised.
     */
    private static class StatsParam {
        public String name;
        public Object value;

        public StatsParam(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }


    /**
     * Passes reqTime through as reportShow's videoLength.
     */
    private static void dispatchShow(Context context, String event, int pid, int vs, long reqTime, StatsParam... params) {
        reportShow(context, event, pid, vs, reqTime, params);
    }
}

/*
 * Holds a slot's ad-type load order and per-type timeouts, parsed from JSON or defaulted to the
 * single type "download" when the text is empty or malformed. parse handles raw text and defers to
 * fromJson, which gives timeouts only to the types listed in priorities.
 */
package com.duapps.ad.video.core;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告优先级和超时设置
 */
public class AdPriorityConfig implements Serializable{
    //广告位ID
    public int slotId;
    //广告加载优先级
    public List<String> priorities = new ArrayList<String>();
    //用于加载各个类型广告的超时设置，key为广告类型，value为超时时间
    public Map<String, Long> timeouts = new HashMap<String, Long>();

    /**
     * Unlike fromJson, the default leaves timeouts empty.
     */
    public static AdPriorityConfig createDefault(int pid){
        AdPriorityConfig config = new AdPriorityConfig();
        config.slotId = pid;
        config.priorities = new ArrayList<String>(2);
        config.priorities.add("download");
        return config;
    }

    /**
     * The pid is used only on the default path; parsed JSON takes its slot ID from "sid", which
     * becomes 0 when absent.
     */
    public static AdPriorityConfig parse(int pid, String priorityJson){
        try {
            if (!TextUtils.isEmpty(priorityJson)) {
                JSONObject jsonObject = new JSONObject(priorityJson);
                return fromJson(jsonObject);
            }
        }catch (JSONException e){}
        return createDefault(pid);
    }

    public static AdPriorityConfig fromJson(JSONObject object){
        AdPriorityConfig config = new AdPriorityConfig();
        config.slotId = object.optInt("sid");
        JSONArray priorities = object.optJSONArray("priority");
        if(priorities != null && priorities.length() > 0){
            int cnt = priorities.length();
            for(int i = 0;i < cnt;i++){
                config.priorities.add(priorities.optString(i));
            }
        }
        JSONObject waitTime = object.optJSONObject("wt");
        for(String priority : config.priorities){
            // Each listed type gets its "wt" value or 2000, e.g. priority ["download","fb"] with
            // wt {"fb":3000} yields download=2000, fb=3000.
            config.timeouts.put(priority , waitTime != null ? waitTime.optLong(priority, 2000) : 2000L);
        }
        return config;
    }
}

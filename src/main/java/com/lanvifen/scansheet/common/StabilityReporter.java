/*
 * Sends one Umeng analytics event per finished request, with the URL, a bucketed duration and the
 * network type. Failures add the error message, and class-list URLs also get an event of their
 * own.
 */
package com.lanvifen.scansheet.common;

import android.content.Context;

import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 功能描述：稳定性统计上报
 */
public class StabilityReporter {

    public static void reportRequest(Context context, boolean succ, String url, long startTime, String error_msg, int errno) {
        // startTime must come from System.currentTimeMillis(); the elapsed milliseconds are cast
        // to int before bucketing.
        int time_used = (int) (System.currentTimeMillis() - startTime);
        String timeRange = NetworkUtils2.getTimeRange(time_used);
        HashMap<String, String> stableInfo = new HashMap<>();
        stableInfo.put("url", url);
        stableInfo.put("duration", timeRange);
        stableInfo.put("network", NetworkUtils2.getNetworkType());
        if (succ) {
            // url must not be null, since endsWith is called on it.
            if (url.endsWith("crm/getClassList")) {
                MobclickAgent.onEvent(context, "stable_in_class_list_succ", stableInfo);
            }
            MobclickAgent.onEvent(context, "stable_interface_succ", stableInfo);
        } else {
            stableInfo.put("msg", error_msg);
            if (url.endsWith("crm/getClassList")) {
                MobclickAgent.onEvent(context, "stable_in_class_list_fail", stableInfo);
            }
            MobclickAgent.onEvent(context, "stable_interface_fail", stableInfo);
        }
    }
}

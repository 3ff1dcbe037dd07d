/*
 * Reads the active network from the application's ConnectivityManager to answer connectivity
 * questions, label the network type and bucket durations for statistics, and show error toasts.
 * Every query calls activeNetwork afresh, so results reflect the moment of the call.
 * MyApplication.getInstance() must already return the application.
 */
package com.lanvifen.scansheet.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvifen.scansheet.MyApplication;

/**
 * 网络状态工具类
 */
public class NetworkUtils2 {

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        // The network must be both available and connected, so one that is still connecting counts
        // as unavailable.
        return info != null && info.isAvailable() && info.isConnected();
    }

    public static boolean checkNetwork() {
        return isNetworkAvailable();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** 统计用网络类型：WIFI、移动网络子类型(如 LTE)或"无网络" */
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) return "无网络";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        String subtype = info.getSubtypeName();
        // Mobile networks report their subtype name. When that is null or empty, the broader type
        // name is used instead.
        return subtype == null || subtype.length() == 0 ? info.getTypeName() : subtype;
    }

    /** 统计用耗时区间，time 单位毫秒 */
    public static String getTimeRange(int time) {
        // Upper bounds are exclusive: 999 gives "0-1s", 1000 gives "1-2s", 2500 gives "2-3s", and
        // 10000 or more falls into the last bucket.
        if (time < 1000) return "0-1s";
        if (time < 2000) return "1-2s";
        if (time < 3000) return "2-3s";
        if (time < 5000) return "3-5s";
        if (time < 10000) return "5-10s";
        return "10s以上";
    }

    public static void showError(String error) {
        ToastUtils.showToast(errorMessage(error));
    }

    public static void showErrorWithContext(Activity activity, String error) {
        // A finishing activity gets no toast.
        if (activity == null || activity.isFinishing()) return;
        ToastUtils.showToast(errorMessage(error));
    }

    private static String errorMessage(String error) {
        // When offline, the supplied error is replaced by the generic network message, and so is
        // an empty error. Otherwise the error is shown unchanged.
        if (!isNetworkAvailable() || StringUtils.isEmpty(error)) return "网络异常, 请检查网络";
        return error;
    }
}

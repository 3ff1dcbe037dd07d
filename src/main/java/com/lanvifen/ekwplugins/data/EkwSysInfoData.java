/*
 * Collects device, app and user details into an object with public fields. OS name, version and
 * model are read when the object is created, while generateSysInfoData fills app version, uid,
 * token, connectivity and screen size from the given Context and CommonData.
 */
package com.lanvifen.ekwplugins.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lanvifen.ekwplugins.config.Constants;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.utils.NetworkUtils;

/**
 * getSysInfo 的结果: 系统、应用、用户信息
 */
public class EkwSysInfoData {
    public String os = Constants.OS_PLATFORM;
    public String osVersion = Build.VERSION.RELEASE;
    public String model = Build.MODEL;
    public String appVersion;
    public int versionCode;
    public String uid;
    public String token;
    public boolean online;
    public int screenWidth;
    public int screenHeight;
    public String agent;

    public static EkwSysInfoData generateSysInfoData(Object request, Context ctx, EkwJsBridge.CommonData commonData) {
        EkwSysInfoData info = new EkwSysInfoData();
        // If the package lookup throws, appVersion stays null and versionCode 0, and the remaining
        // fields are still filled.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            info.appVersion = pi.versionName;
            info.versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without commonData, uid and token stay null.
        if (commonData != null) {
            info.uid = commonData.uid;
            info.token = commonData.token;
        }
        info.online = NetworkUtils.isConnected(ctx);
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        info.screenWidth = dm.widthPixels;
        info.screenHeight = dm.heightPixels;
        return info;
    }

    public static class Request {
        public Object request; // h5 请求的内容(原样接收)
        public String callBack;
    }
}

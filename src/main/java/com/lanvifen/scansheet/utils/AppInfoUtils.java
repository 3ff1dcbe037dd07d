/*
 * Reads identity and build facts of the running app from the Android package manager, always
 * looking up the package of the MyApplication instance. Each lookup catches its exception and
 * returns a fallback instead: an empty string for names and meta-data, -1 for the version code,
 * false for the debuggable check.
 */
package com.lanvifen.scansheet.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanvifen.scansheet.MyApplication;

/**
 * Description : APP相关工具类
 *
 */

public class AppInfoUtils {
    /**
     * @return 获取包名
     */
    public static String getPackageName() {
        // Empty string when the application instance is not yet available.
        Application application = MyApplication.getInstance();
        if (application != null) {
            return application.getPackageName();
        }
        return "";
    }

    /**
     * 获取版本名称
     *
     * @return VersionName
     */
    public static String getVersionName() {
        String versionName = "";
        try {
            PackageInfo packageInfo = MyApplication.getInstance().getPackageManager().getPackageInfo(AppInfoUtils.getPackageName(), 0);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    public static int getVersionCode() {
        // -1 is the result when the lookup throws, so callers can tell it apart from a real
        // version code.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = MyApplication.getInstance().getPackageManager().getPackageInfo(AppInfoUtils.getPackageName(), 0);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 判断是否debug
     *
     * @return
     */
    public static boolean isDebuggable() {
        boolean debuggable = false;

        try {
            PackageManager pm = MyApplication.getInstance().getPackageManager();
            ApplicationInfo appinfo = pm.getApplicationInfo(getPackageName(), 0);
            if (appinfo != null) {
                // Tests the FLAG_DEBUGGABLE bit, which is set when the manifest marks the app
                // debuggable.
                debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }
        } catch (PackageManager.NameNotFoundException e) {
            /*debuggable variable will remain false*/
            e.printStackTrace();
        }

        return debuggable;
    }


    /**
     * 获取Meta节点下的key-value
     *
     * @param name key
     * @return value
     */
    public static String getMetaData(String name) {
        try {
            ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                // A key missing from the meta-data yields null here, not the empty fallback; when
                // the app declares no meta-data at all, the exception that follows is caught and
                // "" is returned.
                return appInfo.metaData.getString(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

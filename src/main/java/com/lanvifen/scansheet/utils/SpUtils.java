/*
 * Static access to two private SharedPreferences files: general settings go in one, and
 * device-level flags go in the other through the User methods. Each call looks the file up again
 * through MyApplication, so the application instance must exist first. Writes use apply, which
 * updates the in-memory values at once and writes to disk in the background, so a read right after
 * a put already sees the new value.
 */
package com.lanvifen.scansheet.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvifen.scansheet.MyApplication;

/**
 * SharedPreferences 存储工具类
 * 普通配置存放在 shuangyu 中；getUserXxx/putUserXxx 存放在 shuangyu_user 中(首次启动、首次下载等设备级标记)
 */
public class SpUtils {

    private static final String SP_NAME = "shuangyu";
    /**
     * Kept apart from SP_NAME, so remove, which only works on the general file, never touches
     * these flags.
     */
    private static final String SP_USER_NAME = "shuangyu_user";

    private static SharedPreferences sp() {
        return MyApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences userSp() {
        return MyApplication.getInstance().getSharedPreferences(SP_USER_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    /**
     * Same as getString. The other numbered variants, getBoolean2 and getInt2, are plain aliases
     * too.
     */
    public static String getString2(String key, String defValue) {
        return getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static boolean getBoolean2(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    /**
     * Alias of putInt; only the int overload exists under this name.
     */
    public static void put(String key, int value) {
        putInt(key, value);
    }

    public static int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public static int getInt2(String key, int defValue) {
        return getInt(key, defValue);
    }

    public static void putLong(String key, long value) {
        sp().edit().putLong(key, value).apply();
    }

    /**
     * Reading a key stored with another type, such as an int read through getLong, throws
     * ClassCastException from SharedPreferences.
     */
    public static long getLong(String key, long defValue) {
        return sp().getLong(key, defValue);
    }

    public static void remove(String key) {
        sp().edit().remove(key).apply();
    }

    public static void putUserBoolean(String key, boolean value) {
        userSp().edit().putBoolean(key, value).apply();
    }

    public static boolean getUserBoolean(String key, boolean defValue) {
        return userSp().getBoolean(key, defValue);
    }
}

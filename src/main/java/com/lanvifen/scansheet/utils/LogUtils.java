/*
 * Thin wrappers over android.util.Log at the debug, info, warn and error levels, with several
 * names mapping to the same call. A tag may be a String used as is, any other object whose simple
 * class name becomes the tag, or null for the default tag.
 */
package com.lanvifen.scansheet.utils;

import android.util.Log;

/**
 * 日志工具类，tag 可以是字符串或调用者对象(取其类名)
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "scansheet";

    private static String tagOf(Object tag) {
        if (tag == null) return DEFAULT_TAG;
        // An anonymous class has an empty simple name, so a caller passing one logs with an empty
        // tag.
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void log(Object tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void d(String msg) {
        log(msg);
    }

    public static void d(Object tag, String msg) {
        Log.d(tagOf(tag), String.valueOf(msg));
    }

    public static void debug(Object tag, String msg) {
        d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void i(Object tag, String msg) {
        Log.i(tagOf(tag), String.valueOf(msg));
    }

    public static void info(Object tag, String msg) {
        i(tag, msg);
    }

    public static void warn(Object tag, String msg) {
        Log.w(tagOf(tag), String.valueOf(msg));
    }

    public static void error(Object tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }
}

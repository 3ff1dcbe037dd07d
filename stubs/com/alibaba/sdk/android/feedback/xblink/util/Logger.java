// Stand-in for Alibaba feedback xblink's logger (com.alibaba.sdk.android.feedback.xblink.util), not served: logs to logcat.
package com.alibaba.sdk.android.feedback.xblink.util;

import android.util.Log;

public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}

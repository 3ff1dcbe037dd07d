// Stand-in for Alibaba UT log's logger (obfuscated com.alibaba.mtl.log.d.i), not served: logs to logcat.
package com.alibaba.mtl.log.d;

import android.util.Log;

public class i {

    public static void a(String tag, Throwable t) {
        Log.w("UTLog", String.valueOf(tag), t);
    }

    public static void a(String tag, String message) {
        Log.i("UTLog", tag + ": " + message);
    }
}

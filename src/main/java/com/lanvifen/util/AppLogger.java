/*
 * Wraps android.util.Log behind one static threshold. debug needs level 4 or more, info 3 and
 * error 1; log is an alias of debug.
 */
package com.lanvifen.util;

import android.os.Looper;
import android.util.Log;

public class AppLogger {

  private static int level;
  public static void debug(String tag, String msg) {
    if (level >= 4) {
      Log.d(tag, threadPrefix() + msg);
    }
  }

  public static void log(String tag, String msg) {
    debug(tag, msg);
  }

  public static void info(String tag, String msg) {
    if (level >= 3) {
      Log.i(tag, threadPrefix() + msg);
    }
  }

  public static void error(String tag, String msg) {
    if (level >= 1) {
      Log.e(tag, threadPrefix() + msg);
    }
  }

  /**
   * The thread prefix is decided by comparing the calling thread's Looper with the main Looper.
   */
  public static String threadPrefix() {
    String prefix = "子线程-";
    if (Looper.getMainLooper() == Looper.myLooper()) {
      prefix = "主线程-";
    }

    return prefix;
  }
}

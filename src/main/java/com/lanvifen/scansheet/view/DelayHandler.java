/*
 * A Handler bound to the main looper, so posted tasks run on the UI thread whichever thread
 * creates it.
 */
package com.lanvifen.scansheet.view;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程上执行延时任务的 Handler。
 */
public class DelayHandler extends Handler {

    public DelayHandler() {
        super(Looper.getMainLooper());
    }
}

/*
 * Shows short toasts on the application context from any thread. Calls on the main thread show at
 * once, and calls from other threads are posted to a handler bound to the main looper. Empty
 * messages are dropped.
 */
package com.lanvifen.scansheet.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvifen.scansheet.MyApplication;

/**
 * Toast 工具类，可在任意线程调用
 */
public class ToastUtils {

    /**
     * Bound to the main looper when the class loads, so the Runnable below runs on the UI thread
     * whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showToast(String msg) {
        showToastWithDuration(msg, Toast.LENGTH_SHORT);
    }

    public static void showToastRes(int resId) {
        showToast(MyApplication.getInstance().getResources().getString(resId));
    }

    public static void show(String msg) {
        showToast(msg);
    }

    public static void show(String title, String msg) {
        // An empty msg shows the title alone; otherwise the title and msg appear on two lines.
        showToast(TextUtils.isEmpty(msg) ? title : title + "\n" + msg);
    }

    public static void showToastWithDuration(final String msg, final int duration) {
        if (TextUtils.isEmpty(msg)) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(MyApplication.getInstance(), msg, duration).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyApplication.getInstance(), msg, duration).show();
                }
            });
        }
    }
}

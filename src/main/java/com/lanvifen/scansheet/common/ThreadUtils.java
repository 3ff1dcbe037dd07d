/*
 * Static threading helpers: a fixed pool runs background work, a Handler on the main looper posts
 * work to the UI thread, and a weak reference tracks the current activity. Every field is set up
 * when the class loads, so MyApplication.getInstance() must already return the application by
 * then.
 */
package com.lanvifen.scansheet.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.utils.AppInfoUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程相关工具类
 */
public class ThreadUtils {

    /** 广播管理类 */
    private static LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
    /** 当前展示的Activity */
    private static WeakReference<Activity> currentActivity;
    /** 线程池 */
    private static ExecutorService executor = Executors.newFixedThreadPool(10);
    /** 主线程Handler */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 标记当前编译模式，true为debug，false为正式生产环境 */
    private static boolean isDebug = AppInfoUtils.isDebuggable();

    /**
     * 当前版本编译类型
     */
    static {
        // Logged once, when the class is first loaded.
        Log.i("EkConfig", String.format("isDebug===> %b", isDebug));
    }

    /**
     * 记录当前的Activity
     */
    public static void setCurrentActivity(Activity activity) {
        // The weak reference does not keep the activity alive.
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * 后台线程池执行异步任务用
     */
    public static void runInBackground(Runnable runnable) {
        // The pool has ten threads; any further tasks wait in the executor's queue.
        executor.execute(runnable);
    }

    /**
     * 主线程执行异步任务用
     */
    public static void runOnMainThread(Runnable runnable) {
        // The runnable is queued even when this is called on the main thread, so it runs later
        // rather than inline.
        mainHandler.post(runnable);
    }

    /**
     * 主线程执行异步延时任务用
     */
    public static void runOnMainThreadDelayed(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }
}

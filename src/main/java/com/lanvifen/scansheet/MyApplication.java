/*
 * Process-wide state is set up in onCreate: a static instance, the database session, the object
 * held in locationClient, and a recorder wrapper built lazily from stored speech config. The
 * listener on locationClient stores each BDLocation as JSON via SpUtils and broadcasts a change.
 * The class registers itself for activity lifecycle callbacks and keeps every created, not yet
 * destroyed activity in creation order. The finish helpers and resetScreenOrientation work on that
 * list. The remaining methods set flags, write SpUtils values, or send broadcasts.
 */
package com.lanvifen.scansheet;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.e;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5PreloadService;
import com.lanvifen.scansheet.greendao.gen.DaoMaster;
import com.lanvifen.scansheet.greendao.gen.DaoSession;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.recorderutil.RecorderWrapper;
import com.lanvifen.scansheet.utils.recorderutil.SoundEngineCfgEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用：全局的数据库会话、页面栈、听说评测配置与定位
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String DB_NAME = "scansheet.db";

    /**
     * Set in onCreate, so getInstance returns null until Application.onCreate has run.
     */
    private static MyApplication instance;

    /**
     * Filled and emptied only by onActivityCreated and onActivityDestroyed; it includes activities
     * in the background.
     */
    private final List<Activity> activities = new ArrayList<>();
    private DaoSession daoSession;
    private RecorderWrapper recorderWrapper;
    private e locationClient;
    private boolean appRunning;
    private boolean appActive;
    private boolean exitApp;
    private boolean inExamFlow;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered first so every activity created afterwards is tracked.
        registerActivityLifecycleCallbacks(this);
        // The writable database is opened synchronously during application start-up.
        daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, DB_NAME, null).getWritableDb()).newSession();
        locationClient = new e(this);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // 保存定位信息，通知选择区县页面刷新
                SpUtils.putString("sp_login_account_bdlocation", JsonUtils.toJson(location));
                sendBroadcast(new Intent("filter_location_changed"));
            }
        });
        startService(new Intent(this, EkwX5PreloadService.class)); // 预加载 X5 内核
        appRunning = true;
        appActive = true;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public e getLocationClient() {
        return locationClient;
    }

    public RecorderWrapper getRecorderWrapper() {
        // Built on the first call from the stored config.
        if (recorderWrapper == null) {
            applySpeechConfig();
        }
        return recorderWrapper;
    }

    /**
     * 按服务端下发的听说配置（sp_user_speech）重建录音评测
     */
    public void applySpeechConfig() {
        SoundEngineCfgEntity cfg = JsonUtils.fromJson(SpUtils.getString2("sp_user_speech", ""), SoundEngineCfgEntity.class);
        // A null parse result falls back to a default-constructed entity.
        if (cfg == null) {
            cfg = new SoundEngineCfgEntity();
        }
        // The old wrapper's engines are released before the replacement is built.
        if (recorderWrapper != null) {
            recorderWrapper.releaseAllEngines();
        }
        // The user id is read at build time; onUserLogin updates it on an existing wrapper.
        recorderWrapper = new RecorderWrapper(this, cfg, SpUtils.getString2("sp_user_id", ""), cfg.scoreAdjust);
    }

    public void refreshSpeechConfig() {
        applySpeechConfig();
    }

    public void setLoggedIn(boolean loggedIn) {
        SpUtils.putBoolean("sp_is_logined", loggedIn);
    }

    public void onUserLogin() {
        setLoggedIn(true);
        // Only an existing wrapper is updated; if none exists yet, the next getRecorderWrapper
        // build reads the id itself.
        if (recorderWrapper != null) {
            recorderWrapper.setUid(SpUtils.getString2("sp_user_id", ""));
        }
    }

    public void notifyTestStatusChanged() {
        sendBroadcast(new Intent("filter_exam_changed"));
    }

    public void beginExamFlow() {
        inExamFlow = true;
    }

    public void endExamFlow() {
        inExamFlow = false;
    }

    public void exitScan() {
        endExamFlow();
    }

    public void onStudentOpenView() {
        setAppActive(true);
    }

    public void onDownloadPageExit() {
        setAppActive(true);
    }

    public void setAppRunning(boolean running) {
        appRunning = running;
    }

    public void setAppActive(boolean active) {
        appActive = active;
    }

    public void setExitApp(boolean exit) {
        exitApp = exit;
    }

    public void resetScreenOrientation() {
        if (!activities.isEmpty()) {
            // The last element is the most recently created activity still alive; an empty list
            // does nothing.
            activities.get(activities.size() - 1).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void finishActivity(Class<?> cls) {
        // Iterates over a copy so that removals from onActivityDestroyed cannot disturb the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            // Exact class match, so subclasses of cls are not finished.
            if (activity.getClass() == cls) {
                activity.finish();
            }
        }
    }

    public void finishAllActivities() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * 跳转新页面后调用：新页面尚未创建，关闭其余全部页面
     */
    public void finishOtherActivities() {
        finishAllActivities();
    }

    public void finishLoginPages() {
        for (Activity activity : new ArrayList<>(activities)) {
            // A package-name prefix match, so activities in subpackages are finished too.
            if (activity.getClass().getName().startsWith("com.lanvifen.scansheet.activity.login.")) {
                activity.finish();
            }
        }
    }

    public void exitApp(boolean finishAll) {
        // Flags are set before any activity is finished.
        setExitApp(true);
        setAppRunning(false);
        if (finishAll) {
            finishAllActivities();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}

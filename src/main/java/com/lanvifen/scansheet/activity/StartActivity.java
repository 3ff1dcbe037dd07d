/*
 * Runs the launch screen: it exits early if it is not the task root, if the privacy hint still has
 * to be shown, or if XGPushManager.onActivityStarted returns non-null. Otherwise it gets the
 * storage permission and requests the banner. Success or failure of that request schedules
 * navigateNext two seconds later. navigateNext picks the first-launch guide, the banner screen,
 * the exam main screen or login selection. bannerJson carries the response from onSuccess to
 * navigateNext, and a separate asynchronous fetch stores the third-party privacy policy text in
 * GlobalConfig.globalValue.
 */
package com.lanvifen.scansheet.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.activity.login.LoginSelectActivity;
import com.lanvifen.scansheet.common.GlobalConfig;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.util.AppLogger;
import com.gyf.immersionbar.ImmersionBar;
import com.mob.MobSDK;
import com.mob.PrivacyPolicy;
import com.mob.moblink.Scene;
import com.mob.moblink.SceneRestorable;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页
 */
public class StartActivity extends BaseNetActivity implements ResultListener, SceneRestorable {
    /**
     * Holds the raw banner response only when it has a non-empty picurl; otherwise it stays null
     * and the banner screen is skipped.
     */
    private String bannerJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //判断当前是否是任务栈的根
        if (!isTaskRoot()) {
            // A launch into a task that already has activities just closes this screen, leaving
            // the existing stack in place.
            this.finish();
            return;
        }

        //初始化隐私协议,获取第三方的隐私协议
        initPrivacyPolicy();

        // Defaults to true, so a fresh install always goes to PrivacyHintAct first and this screen
        // closes.
        if (SpUtils.getBoolean2("sp_should_show_privacy", true)) {
            startActivity(new Intent(this, PrivacyHintAct.class));
            finish();
            return;
        }

        // A non-null result ends the launch screen here, with no permission check and no banner
        // request.
        if (XGPushManager.onActivityStarted(this) != null) {
            finish();

            return;
        }

        MobclickAgent.setDebugMode(false);
        ImmersionBar.with(this).init();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The result handler does not check code 101, so any permission result is handled the
            // same way.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } else {
            requestBanner();
        }
    }

    private void scheduleNavigation() {
        // The two-second delay counts from the banner response, not from launch.
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                navigateNext();
            }
        }, 2000L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant continues with the banner request; a denial shows a toast and closes the app
        // screen without navigating.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestBanner();
        } else {
            Toast.makeText(StartActivity.this, "请在设置页打开文件读写权限", Toast.LENGTH_SHORT).show();
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void navigateNext() {
        // Checked before the banner, so on the first launch the guide gets the banner response,
        // which may be null.
        if (SpUtils.getUserBoolean("sp_is_first_launch", true)) {
            Intent intent = new Intent(className, NavigateActivity.class);
            intent.putExtra("mFlushResult", bannerJson);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(bannerJson)) {
            Intent intent = new Intent(className, FlushActivity.class);
            intent.putExtra("mFlushResult", bannerJson);
            startActivity(intent);
        } else {
            // Without a banner, the stored login flag decides between the exam main screen and
            // login selection.
            if (SpUtils.getBoolean2("sp_is_logined", false))
                startActivity(new Intent(className, ExamMainActivity.class));
            else
                startActivity(new Intent(className, LoginSelectActivity.class));
        }
        finish();
        // Called right after finish so that the fade applies to this exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 请求启动图
     */
    private void requestBanner() {
        // Both outcomes of this request lead to scheduleNavigation, so startup never stalls on it.
        postWithProgressAndError("app/getbanner", null, null, "app/getbanner", this, false, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        XGPushManager.onActivityStoped(this);
    }

    @Override
    public void onReturnSceneData(Scene scene) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is swallowed during the delay, so the user cannot leave mid-launch; other
                // keys keep default handling.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onSuccess(String object, String url) {
        try {
            // An empty body, a missing picurl or bad JSON all leave bannerJson null, and
            // navigation still follows.
            if (!TextUtils.isEmpty(object)) {
                JSONObject json = new JSONObject(object);
                String strPic = json.optString("picurl");
                if (!TextUtils.isEmpty(strPic)) {
                    bannerJson = object;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        scheduleNavigation();
    }

    @Override
    public void onFailure2(String object, String url, String msg) {
        // On failure the app moves on without a banner.
        scheduleNavigation();
    }


    /**
     * 初始化第三方的隐私协议
     */
    private void initPrivacyPolicy() {
        // The result arrives asynchronously and is stored only when non-null; failures are
        // ignored, so GlobalConfig.globalValue keeps its previous value.
        MobSDK.getPrivacyPolicyAsync(1, new PrivacyPolicy.OnPolicyListener() {
            @Override
            public void onComplete(PrivacyPolicy privacyPolicy) {
                if (privacyPolicy != null) {
                    GlobalConfig.globalValue = privacyPolicy.getContent().trim();
                    AppLogger.debug("getThirdPrivacyPolicy", GlobalConfig.globalValue);
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
            }
        });

    }

}

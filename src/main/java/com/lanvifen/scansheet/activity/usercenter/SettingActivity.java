/*
 * Hosts the settings screen, with rows for clearing cached data, opening the help and about web
 * pages, and logging out, plus a back arrow. Every row click goes through onClick, which records
 * Umeng analytics events before acting. Clearing cache and logging out each ask for confirmation
 * in a CommonDialog first. Logout sends a request tagged "account/logout"; the reply comes back
 * through onSuccess or onFailure, which match that same tag. The cache wipe runs on a background
 * thread and also deletes every downloaded-audio record from the database.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.CommonWebH5Activity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.login.UserIdentity;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.greendao.entity.DownAudioEntity;
import com.lanvifen.scansheet.greendao.manager.DownAudioManager;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.CacheUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.List;

/**
 * 设置activity
 */

public class SettingActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initStatusBar();
        initViews();
    }

    private void initStatusBar() {
        // Dark status bar icons on a white bar keep the icons visible against the light
        // background.
        ImmersionBar.with(this).statusBarDarkFont(true).statusBarColor(R.color.bg_white_color).init();
    }

    private void initViews() {
        // All five clickable views share this activity as their listener, and onClick tells them
        // apart by view id.
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.fi_setting_clear).setOnClickListener(this);
        findViewById(R.id.fi_setting_help).setOnClickListener(this);
        findViewById(R.id.fi_setting_about).setOnClickListener(this);
        findViewById(R.id.tv_login_out).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.fi_setting_clear: { //清除缓存
                // Logs one identity-specific event: one for a student, one for an unknown
                // identity, and one for any other identity. The shared event below is then always
                // logged before the cache check.
                UserIdentity identity = UserIdentityHelper.getIdentity();
                if (identity == UserIdentity.STUDENT) {
                    MobclickAgent.onEvent(this, "syxs_2_65");
                } else if (identity == UserIdentity.UNKNOWN) {
                    MobclickAgent.onEvent(this, "sy_2_28");
                } else {
                    MobclickAgent.onEvent(this, "syls_2_128");
                }
                MobclickAgent.onEvent(this, "sy_1_46");
                clearCache();
                break;
            }
            case R.id.fi_setting_help:
                // These are two independent checks with no else branch. Unlike the clear and about
                // cases, any other identity gets only the shared event below.
                if (UserIdentityHelper.isStudent()) {
                    MobclickAgent.onEvent(this, "syxs_2_66");
                }
                if (UserIdentityHelper.isUnknownIdentity()) {
                    MobclickAgent.onEvent(this, "sy_2_29");
                }
                MobclickAgent.onEvent(this, "sy_1_34");
                Intent intent = new Intent(this, CommonWebH5Activity.class);
                // CommonWebH5Activity picks its page from the common_web_type extra. The about
                // case reuses the same screen with a different value.
                intent.putExtra("common_web_type", "page_user_center_help");
                startActivity(intent);
                break;
            case R.id.fi_setting_about: {
                UserIdentity identity = UserIdentityHelper.getIdentity();
                if (identity == UserIdentity.STUDENT) {
                    MobclickAgent.onEvent(this, "syxs_2_67");
                } else if (identity == UserIdentity.UNKNOWN) {
                    MobclickAgent.onEvent(this, "sy_2_30");
                } else {
                    MobclickAgent.onEvent(this, "syls_2_129");
                }
                MobclickAgent.onEvent(this, "sy_1_35");
                Intent intent2 = new Intent(this, CommonWebH5Activity.class);
                intent2.putExtra("common_web_type", "page_user_center_about");
                startActivity(intent2);
                break;
            }
            case R.id.tv_login_out: {  //退出登录
                // Logout is only requested after the user confirms. Cancel just closes the dialog.
                new CommonDialog.Builder(this)
                        .setNegativeText(getResources().getString(R.string.dialog_cancel))
                        .setPositiveText(getResources().getString(R.string.dialog_confirm))
                        .setMessage(getResources().getString(R.string.user_exit_hint))
                        .setButtonListener(new CommonDialog.ButtonListener() {
                            @Override
                            public void onPositiveClick(View v, final CommonDialog dialog) {
                                // No parameters are sent. The path is also passed as the tag that
                                // returns as url in onSuccess and onFailure, which is how those
                                // callbacks recognise the logout reply.
                                postWithProgressAndError("account/logout", new String[0],
                                        new String[0], "account/logout", SettingActivity.this, false, false);
                                // The dialog closes as soon as the request is issued, without
                                // waiting for the reply.
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onNegativeClick(View v, CommonDialog dialog) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }).show();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String result, String url) {
        // The local logout runs only after the server confirms. On failure the user stays signed
        // in and onFailure shows the message.
        if ("account/logout".equals(url)) {
            LoginHelper.logout(className);
        }
    }

    @Override
    public void onFailure(String code, String url, String failMsg) {
        if ("account/logout".equals(url)) {
            ToastUtils.showToast(failMsg);
        }
    }

    /**
     * [清理缓存]<br/>
     */
    private void clearCache() {
        // An empty size string is taken to mean there is nothing to clear, so no dialog appears
        // and only a toast is shown.
        final String size = CacheUtils.getTotalCacheSize();
        if (TextUtils.isEmpty(size)) {
            ToastUtils.showToast("没有可清除的缓存");
            return;
        }
        new CommonDialog.Builder(this)
                .setNegativeText(getResources().getString(R.string.dialog_cancel))
                .setPositiveText(getResources().getString(R.string.dialog_confirm))
                .setMessage(String.format(getResources().getString(R.string.user_clean_hint_text), size))
                .setButtonListener(new CommonDialog.ButtonListener() {
                    @Override
                    public void onPositiveClick(View v, final CommonDialog dialog) {
                        // File and database deletion runs through ThreadUtils.runInBackground
                        // rather than inside the click handler.
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Clears three app storage directories, then internal and external
                                // cache, then the two WebView databases.
                                CacheUtils.clearDirectory(StoragePaths.PACKAGE_DIR);
                                CacheUtils.clearDirectory(StoragePaths.AUDIO_DIR);
                                CacheUtils.clearDirectory(StoragePaths.TEMP_DIR);
                                CacheUtils.clearCache();
                                CacheUtils.clearExternalCache();
                                CacheUtils.deleteDatabase("webview.db");
                                CacheUtils.deleteDatabase("webviewCache.db");

                                // Each non-null download-audio record is deleted from the
                                // database, and null entries are skipped. iterator.remove only
                                // shrinks the list returned by findAll.
                                List<DownAudioEntity> audioEntities = DownAudioManager.getInstance().findAll();

                                if (StringUtils.isListNotEmpty(audioEntities)) {
                                    for (Iterator<DownAudioEntity> iterator = audioEntities.iterator(); iterator.hasNext(); ) {
                                        DownAudioEntity entity = iterator.next();
                                        if (entity != null) {
                                            iterator.remove();
                                            DownAudioManager.getInstance().delete(entity);
                                        }
                                    }
                                }

                                // The toast and the completion event fire only after every
                                // deletion above has run.
                                ToastUtils.showToast(getResources().getString(R.string.user_clean_hint));
                                MobclickAgent.onEvent(SettingActivity.this, "sy_1_47");
                            }
                        });
                        // The dialog closes right after the work is scheduled, so the deletion
                        // continues after it is gone.
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegativeClick(View v, CommonDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();

    }
}

/*
 * Base for the app's H5 pages over EkwWebBaseAct. Before the web base class is created, it hands
 * the stored uid and token to the JS bridge. It binds the top-bar views and maps account events
 * from the page to login flows on the UI thread. It also offers request helpers that call
 * HttpRequestManager.post, with an optional loading dialog reused across requests.
 */
package com.lanvifen.scansheet.activity.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanvifen.ekwplugins.EkwWebBaseAct;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.b.HttpRequestManager;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.ProgressDialog;

/**
 * 应用的 h5 页面基类: 把登录用户交给 js 桥, 提供标题栏控件与网络请求
 */
public class BaseH5Activity extends EkwWebBaseAct {
    /**
     * These fields are set at construction, so they are usable even before onCreate.
     */
    protected Activity activity = this;
    protected Activity mActivity = this;
    protected Context mContext = this;
    protected String className = getClass().getSimpleName();
    protected View topBarView;
    protected ImageView topRightFirstImage;
    protected ImageView topRightSecondImage;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 页面地址与内置事件需要当前登录用户
        EkwJsBridge.CommonData commonData = new EkwJsBridge.CommonData();
        // An empty string is used when no user is stored.
        commonData.uid = SpUtils.getString2("sp_user_id", "");
        commonData.token = SpUtils.getString2("sp_user_token", "");
        // Assigned before super.onCreate so it is already in place while the base class's creation
        // runs.
        mJsCommonData = commonData;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        // super runs first so the base views exist. An id missing from the layout leaves its field
        // null.
        super.initViews();
        topBarView = findViewById(R.id.top_bar_line);
        topRightFirstImage = (ImageView) findViewById(R.id.image_top_right_first);
        topRightSecondImage = (ImageView) findViewById(R.id.image_top_right_second);
    }

    /** 学生端(沉浸式标题栏) */
    protected boolean isImmersionEnabled() {
        // Only the student identity gets the immersive title bar.
        return UserIdentityHelper.isStudent();
    }

    @Override
    public boolean customizedLocalEvent(final String type, final String params) {
        switch (type) {
            case "ek_login_failed": // 登录过期
            case "deleteAccountCRM": // 账号已注销
            case "deleteAccountApp":
                // runOnUiThread runs the toast and navigation on the UI thread, whatever thread
                // delivered the event.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // params is shown directly as the toast text.
                        ToastUtils.showToast(params);
                        // ek_login_failed logs out silently, deleteAccountCRM opens registration,
                        // and deleteAccountApp logs out.
                        if ("ek_login_failed".equals(type)) {
                            LoginHelper.logoutSilently(activity);
                        } else if ("deleteAccountCRM".equals(type)) {
                            LoginHelper.startRegister(activity);
                        } else {
                            LoginHelper.logout(activity);
                        }
                    }
                });
                // Returning true marks these three types as handled; any other type goes to the
                // base class.
                return true;
            default:
                return super.customizedLocalEvent(type, params);
        }
    }

    @Override
    public void onProxyExpired(int code, String url, String message) {
        // code and url are not used; the message is treated like an expired-login event.
        customizedLocalEvent("ek_login_failed", message);
    }

    public void sendRequest(String url, String[] keys, String[] values, String tag, ResultListener listener) {
        // Shows no loading dialog but does show error toasts.
        sendRequestWithOptions(url, keys, values, tag, listener, false, true);
    }

    public void sendRequestWithLoading(String url, String[] keys, String[] values, String tag,
                                       ResultListener listener, boolean showLoading) {
        sendRequestWithOptions(url, keys, values, tag, listener, showLoading, true);
    }

    public void sendRequestWithOptions(String url, String[] keys, String[] values, String tag,
                                       ResultListener listener, boolean showLoading, boolean showErrorToast) {
        ProgressDialog dialog = null;
        if (showLoading) {
            // One dialog per page, created on first use and reused by later requests.
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(this);
            }
            dialog = loadingDialog;
            dialog.show();
        }
        // dialog is null when showLoading is false.
        HttpRequestManager.getInstance(this).post(url, keys, values, tag, listener, dialog, false, showErrorToast);
    }
}

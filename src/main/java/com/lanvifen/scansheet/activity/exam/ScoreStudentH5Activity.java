/*
 * Hosts the student score report web page and adapts the native title bar to it. In immersion
 * mode, the bar style and a one-time guide depend on the "status" intent value; otherwise they
 * depend on "isNeedShowShare". The share icon sends "getShare" to the page, and a later
 * "shareEvent" call in customizedLocalEvent builds the share URL and dialog from the JSON it
 * carries. Other page events close the page, open another view, log out silently, or start
 * scanning. A "filter_change_student" broadcast reloads the page, and onDestroy releases the
 * dialogs and the receiver.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.lanvifen.ekwplugins.EkwWebBaseAct;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.listener.TencentUiListener;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.lanvifen.scansheet.view.dialog.ProgressDialog;
import com.lanvifen.scansheet.view.dialog.ShareDialog2;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生成绩单页
 */
public class ScoreStudentH5Activity extends BaseH5Activity {

    /**
     * Set only from the "isNeedShowShare" intent value outside immersion mode. It stays false when
     * that value is missing, which gives the plain gradient bar and no share guide.
     */
    private boolean needShowShare;
    private ProgressDialog loadingDialog4;
    /**
     * Holds at most one share dialog: each "shareEvent" dismisses the previous one before building
     * a new one, and onDestroy dismisses whatever remains.
     */
    private ShareDialog2 shareDialog;
    /**
     * Registered at the end of initViews and unregistered in onDestroy, so the two calls stay
     * paired for the activity's lifetime.
     */
    private BroadcastReceiver refreshReceiver;
    /**
     * Assigned only when the older camera dialog path is taken, so onDestroy can close it if it is
     * still showing.
     */
    private CommonDialog scanDialog;

    @Override
    public void initViews() {
        super.initViews();
        if (!isImmersionEnabled()) {
            //是否显示分享图标由页面参数决定
            String isNeedShowShare = mInputData.intentData.get("isNeedShowShare");
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such
            // as "1" or "yes" leaves needShowShare false.
            if (!TextUtils.isEmpty(isNeedShowShare)) {
                needShowShare = Boolean.parseBoolean(isNeedShowShare);
            }
        }
        if (!isImmersionEnabled()) {
            // The stored flag defaults to true, so the guide opens the first time the share icon
            // is shown. The flag is then saved as false, and later visits skip it.
            if (needShowShare && SpUtils.getBoolean2("sp_guide_usercenter_score", true)) {//分享显示时才引导
                GuideActivity.startGuidePage(activity, 1006);
                SpUtils.putBoolean("sp_guide_usercenter_score", false);
            }
        }

        // In immersion mode the screen orientation is reset before finishing, matching what
        // onKeyDown does for hardware keys.
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isImmersionEnabled()) {
                    MyApplication.getInstance().resetScreenOrientation();
                }
                finish();
            }
        });
        mBackIv.setVisibility(View.VISIBLE);
        topRightFirstImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks the web page for share data; the dialog is built later, when the page
                // calls back with "shareEvent".
                mWebView.send("getShare");
            }
        });

        // White title text and a white share icon suit the gradient backgrounds chosen in
        // setupData. topBarView stays hidden unless status 1 or 3 shows it.
        mTitleTv.setTextColor(getResources().getColor(R.color.text_white_color));
        topRightFirstImage.setImageResource(R.drawable.top_bar_share_white);
        topBarView.setVisibility(View.GONE);
        //注册界面刷新receiver
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads the whole page every time a "filter_change_student" broadcast arrives
                // while the receiver is registered.
                mWebView.reload();
            }
        };
        IntentFilter refreshFilter = new IntentFilter("filter_change_student");
        registerReceiver(refreshReceiver, refreshFilter);
    }

    @Override
    protected void setupData() {
        super.setupData();
        // Default white back icon; the immersion branch below replaces it with the dark one.
        mBackIv.setImageResource(R.drawable.ic_back_white);
        if (isImmersionEnabled()) {
            mBackIv.setImageResource(R.drawable.top_bar_back);
            mTitleTv.setTextColor(getResources().getColor(R.color.text_black_color_1));
            String status = mInputData.intentData.get("status");
            if (!TextUtils.isEmpty(status)) {
                // A non-numeric status throws NumberFormatException. An empty or missing status
                // skips the switch and keeps the dark icon and black title set just above.
                int statusInt = Integer.parseInt(status);
                switch (statusInt) {
                    // Status 1 gives a white bar with dark back icon, dark title and dark share
                    // icon, and shows topBarView. Status 3 does the same after the guide check.
                    case 1:
                        mTitleBarView.setBackgroundColor(Color.WHITE);
                        mBackIv.setImageResource(R.drawable.top_bar_back);
                        mTitleTv.setTextColor(getResources().getColor(R.color.text_black_color_1));
                        topRightFirstImage.setImageResource(R.drawable.top_bar_share);
                        topBarView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // Cases 2, 3 and default share the key "sp_guide_student_user_score", so
                        // guide 1010 appears only once, whichever of these statuses is opened
                        // first.
                        if (SpUtils.getBoolean2("sp_guide_student_user_score", true)) {
                            GuideActivity.startGuidePage(activity, 1010);
                            SpUtils.putBoolean("sp_guide_student_user_score", false);
                        }
                        // Status 2 uses the gradient bar with white back icon and title, and hides
                        // the share icon entirely.
                        mBackIv.setImageResource(R.drawable.ic_back_white);
                        mTitleTv.setTextColor(getResources().getColor(R.color.text_white_color));
                        topRightFirstImage.setVisibility(View.GONE);
                        mTitleBarView.setBackgroundResource(R.drawable.shape_top_bar_student_jianbian_end);
                        break;
                    case 3:
                        if (SpUtils.getBoolean2("sp_guide_student_user_score", true)) {
                            GuideActivity.startGuidePage(activity, 1010);
                            SpUtils.putBoolean("sp_guide_student_user_score", false);
                        }
                        mTitleBarView.setBackgroundColor(Color.WHITE);
                        mBackIv.setImageResource(R.drawable.top_bar_back);
                        mTitleTv.setTextColor(getResources().getColor(R.color.text_black_color_1));
                        topRightFirstImage.setImageResource(R.drawable.top_bar_share);
                        topBarView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        if (SpUtils.getBoolean2("sp_guide_student_user_score", true)) {
                            GuideActivity.startGuidePage(activity, 1010);
                            SpUtils.putBoolean("sp_guide_student_user_score", false);
                        }
                        break;
                }
            }
        } else {
            // Outside immersion mode, a visible share icon pairs with the "_end" gradient; without
            // sharing, the other gradient is used.
            if (needShowShare) {
                topRightFirstImage.setVisibility(View.VISIBLE);
                mTitleBarView.setBackgroundResource(R.drawable.shape_top_bar_student_jianbian_end);
            } else {
                mTitleBarView.setBackgroundResource(R.drawable.shape_top_bar_student_jianbian);
            }
        }
    }

    @Override
    public boolean customizedLocalEvent(String methodName, final String data) {
        LogUtils.d("customizedLocalEvent", "ScoreStudentH5Activity  " + methodName + "   " + data);
        switch (methodName) {
            case "goback"://h5触发回退
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                return true;
            case "shareEvent":
                //实现分享
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (StringUtils.isNotEmpty(data)) {
                                // Expects an outer JSON object whose "data" field holds the share
                                // fields. Empty input or a missing "data" object shows nothing,
                                // and malformed JSON is caught and only printed.
                                JSONObject dataJson = new JSONObject(data);
                                dataJson = dataJson.optJSONObject("data");
                                if (dataJson != null) {
                                    String title = dataJson.optString("shareTitle");
                                    String summary = dataJson.optString("shareSubTitle");
                                    String stuName = dataJson.optString("stuName");
                                    // optLong returns 0 when "pageid" is absent, so pageid becomes
                                    // "0" rather than failing.
                                    String pageid = String.valueOf(dataJson.optLong("pageid"));
                                    if (shareDialog != null) {
                                        shareDialog.dismiss();
                                        shareDialog = null;
                                    }
                                    // The base URL and pattern are joined first, then formatted
                                    // with pageid as the first argument and "2.5" as the second.
                                    // The pattern must therefore take two string arguments in that
                                    // order.
                                    String shareUrl = String.format(ApiUrls.getBaseUrl() + ApiUrls.shareScoreDetailFormat, pageid, "2.5");
                                    // For stuName "Li" this gives "将Li的成绩单分享到". A missing name
                                    // gives an empty slot, because optString returns "".
                                    String shareTip = String.format("将%s的成绩单分享到", stuName);
                                    shareDialog = new ShareDialog2(activity, 1, shareUrl, title, summary, shareTip);
                                    shareDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            case "openView":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // EkwWebBaseAct builds the intent from the raw data. Request code 1000 is
                        // not handled here, so its result only reaches super.onActivityResult.
                        Intent openIntent = EkwWebBaseAct.openView(data, ScoreStudentH5Activity.this);
                        startActivityForResult(openIntent, 1000);
                    }
                });
                return true;
            case "tokenInvalid": //token失效，强制重登
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is shown first, then LoginHelper logs the user out without a
                        // prompt.
                        ToastUtils.showToast("你的账号在其他设备登录，被迫下线");
                        LoginHelper.logoutSilently(activity);
                    }
                });
                return true;
            case "scanSheet":   //成绩单调起拍照扫一扫
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new scanner receives the raw JSON plus a "jump_from_class_list" tag.
                        // Otherwise the camera dialog is kept in scanDialog so onDestroy can
                        // dismiss it.
                        if (FeatureSwitch.isSupported()) {   //支持新版扫一扫
                            Intent intent = new Intent(activity, ScanSheetNewActivity.class);
                            intent.putExtra("jsonData", data);
                            intent.putExtra("jump_tag", "jump_from_class_list");
                            startActivity(intent);
                        } else {
                            scanDialog = ScanHelper.showCameraDialog(activity);
                        }
                    }
                });
                return true;
            default:
                break;
        }
        return super.customizedLocalEvent(methodName, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results with request codes 10103 or 10104 go to the Tencent SDK.
        // super.onActivityResult is called for every result afterwards.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10103:
                case 10104:
                    Tencent.onActivityResultData(requestCode, resultCode, data, new TencentUiListener());
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before super.onDestroy so none outlives the activity window.
        if (loadingDialog4 != null) {
            loadingDialog4.dismiss();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        if (scanDialog != null) {
            scanDialog.dismiss();
            scanDialog = null;
        }
        super.onDestroy();
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }

    /**
     * 手机按键控制屏幕
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs for any key, not only back: in immersion mode the orientation is reset before the
        // base class handles the key.
        if (isImmersionEnabled()) {
            MyApplication.getInstance().resetScreenOrientation();
        }
        return super.onKeyDown(keyCode, event);
    }

}

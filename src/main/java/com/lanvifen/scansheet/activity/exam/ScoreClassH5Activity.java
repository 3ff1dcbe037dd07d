/*
 * Shows a class's score report in a web view and links it to native actions. initViews reads
 * testId, classId and the class name, either from mInputData or from a "jsonData" intent extra. In
 * the second case it also builds mMainUrl from the given url plus query parameters. Messages from
 * the page start scanning, open a one-time guide and set up the top-bar share and help icons,
 * whose clicks come back to onClick. When onSuccess reports a change in test status, testsChanged
 * is set, and leaving by the back icon or the back key then notifies the application before
 * finishing. Two broadcast receivers reload the page after picture corrections or student score
 * changes.
 */
package com.lanvifen.scansheet.activity.exam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.ParamsBuilder;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.listener.TencentUiListener;
import com.lanvifen.scansheet.utils.ClickThrottleUtils;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.lanvifen.scansheet.view.dialog.ShareDialog2;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreClassH5Activity extends BaseH5Activity implements View.OnClickListener, ResultListener {
    /**
     * Alias of this, used as the Context and click listener inside anonymous Runnables, where this
     * would refer to the inner object.
     */
    private ScoreClassH5Activity activity2 = this;

    /**
     * Display name of the class, used in the title and in the share text.
     */
    private String className2;

    private String testId;
    private String classId;
    private ShareDialog2 shareDialog;//分享dialog
    /**
     * Set only by onSuccess, and read when the user leaves to decide whether the application is
     * notified.
     */
    private boolean testsChanged;

    private BroadcastReceiver correctionsReceiver, studentChangeReceiver;
    private CommonDialog popupDialog;

    @Override
    public void initViews() {
        super.initViews();
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the same exit path as onKeyDown, so both ways back behave alike.
                if (testsChanged) {
                    //改变了试卷状态
                    MyApplication.getInstance().notifyTestStatusChanged();
                }
                finish();
            }
        });
        // There are two input paths: structured data from mInputData, or failing that, a JSON
        // string under the "jsonData" extra.
        if (mInputData != null && mInputData.data != null) {
            testId = mInputData.data.get("testId");
            classId = mInputData.data.get("classId");
            className2 = mInputData.title;
            if(!isImmersionEnabled()){
                mTitleTv.setText(className2 + "成绩单");
            }else {
                mTitleTv.setText(className2);
            }
        } else {
            String jsonData = getIntent().getStringExtra("jsonData");
            try {
                JSONObject json = new JSONObject(jsonData);
                // getString throws JSONException at the first missing key. Fields read after that
                // key stay null, and mMainUrl is not replaced.
                testId = json.getString("testId");
                String url = json.getString("url");
                classId = json.getString("classId");
                className2 = json.getString("className");
                String paperId = json.getString("paperId");
                if(!isImmersionEnabled()){
                    mTitleTv.setText(className2 + "成绩单");
                }else {
                    mTitleTv.setText(className2);
                }
                // Keys and values go in as parallel arrays, matched by index.
                String temp = ParamsBuilder.buildParams(
                        new String[]{"classId", "testId", "paperId"},
                        new String[]{classId, testId, paperId});
                mMainUrl = url + "?" + temp;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Reloading lets the page show data that changed on another screen.
        correctionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWebView.reload();
            }
        };
        IntentFilter correctFilter = new IntentFilter("filter_pic_corrections_success");
        registerReceiver(correctionsReceiver, correctFilter);
        // filter_change_student is sent by ScoreStudentChangeH5Activity after a score save
        // succeeds.
        studentChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWebView.reload();
            }
        };
        IntentFilter changeStudentFilter = new IntentFilter("filter_change_student");
        registerReceiver(studentChangeReceiver, changeStudentFilter);
        // The help icon works from the start; the share icon is only set up when the page sends
        // showShare.
        topRightSecondImage.setImageResource(R.drawable.top_bar_help);
        topRightSecondImage.setOnClickListener(activity2);
    }

    @Override
    protected void setupData() {
        super.setupData();
        // Repeats the title choice from initViews once the base setup has run.
        if(!isImmersionEnabled()){
            mTitleTv.setText(className2 + "成绩单");
        }else {
            mTitleTv.setText(className2);
        }
    }

    @Override
    public boolean customizedLocalEvent(String method, final String data) {
        LogUtils.d("customizedLocalEvent", "ScoreClassH5Activity   " + method + "   " + data);
        switch (method) {
            case "scanSheet":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MobclickAgent.onEvent(activity2, "sy_1_20");
                        // Either condition shows the camera dialog instead of the scan screen. The
                        // dialog is kept in popupDialog so onDestroy can dismiss it. The throttle
                        // check is given 1000, so a rapid repeated tap also ends up in the dialog
                        // branch.
                        if (!FeatureSwitch.isSupported() || ClickThrottleUtils.isTooFrequent(1000)) {
                            //不支持扫描
                            popupDialog = ScanHelper.showCameraDialog(activity2);
                        } else {
                            //支持扫描,跳转到扫描界面
                            Intent intent = new Intent(activity2, ScanSheetNewActivity.class);
                            // The page's raw JSON is passed unchanged to the scan screen.
                            intent.putExtra("jsonData", data);
                            startActivity(intent);
                        }
                    }
                });
                return true;
            case "subAyzClick":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag defaults to true, so the guide shows on the first subAyzClick
                        // and the flag is cleared right after; later clicks do nothing.
                        if (SpUtils.getBoolean2("sp_guide_class_score", true)) {
                            GuideActivity.startGuidePage(activity2, 1001);
                            SpUtils.putBoolean("sp_guide_class_score", false);
                        }
                    }
                });
                return true;
            case "showShare":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sets both icons and sends both clicks to onClick, which tells them apart
                        // by view id.
                        topRightFirstImage.setImageResource(R.drawable.top_bar_share);
                        topRightSecondImage.setImageResource(R.drawable.top_bar_help);
                        topRightFirstImage.setOnClickListener(activity2);
                        topRightSecondImage.setOnClickListener(activity2);
                    }
                });
                return true;
            case "moveIndex":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(data);
                            // optInt gives 0 when indNum is missing or not numeric, so such a
                            // message shows only the share icon, the same as index 0. For example,
                            // indNum 2 hides both icons, and 5 leaves them as they are.
                            int indNum = json.optInt("indNum");
                            switch (indNum) {
                                case 0:
                                    topRightFirstImage.setVisibility(View.VISIBLE);
                                    topRightSecondImage.setVisibility(View.GONE);
                                    break;
                                case 1:
                                    topRightFirstImage.setVisibility(View.GONE);
                                    topRightSecondImage.setVisibility(View.VISIBLE);
                                    break;

                                case 2:
                                    topRightFirstImage.setVisibility(View.GONE);
                                    topRightSecondImage.setVisibility(View.GONE);
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            default:
                return super.customizedLocalEvent(method, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_top_right_first:
                MobclickAgent.onEvent(activity2, "sy_1_52");
                // Each click discards the old dialog and builds a new one, so the share link
                // always uses the current testId and classId.
                if (shareDialog != null) {
                    shareDialog.dismiss();
                    shareDialog = null;
                }
                if (shareDialog == null) {
                    // The placeholders are filled in order with testId, classId and the literal
                    // "2.5".
                    String shareWebUrl = String.format(ApiUrls.getBaseUrl() + ApiUrls.shareScoreLevelSimpleFormat, testId, classId, "2.5");
                    String shareTitle = String.format("前方高能！%s的英语考试成绩单出炉！", className2);
                    shareDialog = new ShareDialog2(activity2,0, shareWebUrl, shareTitle, "奋斗没有终点，任何时候都是一个起点。", "");
                }
                if (shareDialog != null) {
                    shareDialog.show();
                }
                break;
            case R.id.image_top_right_second:
                MobclickAgent.onEvent(activity2, "sy_1_23");
                // Help is handled by the page; the native side only sends the popLvlExp message.
                mWebView.send("popLvlExp");
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String type, String data) {
        // The switch is on the data argument, not on type, and any other value is ignored.
        switch (data) {
            case "change_tests_tatus":
                testsChanged = true;
                // Removes the cached entry for this test and class, and stores 2 under
                // sp_exam_class_page_changed.
                ScanHelper.removeValue(testId, classId);
                SpUtils.putInt("sp_exam_class_page_changed", 2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure2(String type, String errorCode, String errorMsg) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10103 / 10104: QQ and QZone share request codes
        if (resultCode == Activity.RESULT_OK && (requestCode == 10103 || requestCode == 10104)) {
            Tencent.onActivityResultData(requestCode, resultCode, data, new TencentUiListener());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //自定义返回键逻辑
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Works like the back icon: notify if needed, then finish. Returning true consumes the
            // key, so the base class's back handling does not run.
            if (testsChanged) {
                //改变了试卷状态
                MyApplication.getInstance().notifyTestStatusChanged();
            }
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the window goes away, which prevents a leaked-window error.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        super.onDestroy();
        // The null checks cover the case where initViews never ran and nothing was registered.
        if (correctionsReceiver != null) {
            unregisterReceiver(correctionsReceiver);
        }
        if (studentChangeReceiver != null) {
            unregisterReceiver(studentChangeReceiver);
        }
    }
}

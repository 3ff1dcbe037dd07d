/*
 * Hosts an exam's class list web page and ties it to native actions. initViews reads paperId and
 * testId from the input data, registers two receivers that reload the page, and may request audio
 * info on first creation. The page sends named events to customizedLocalEvent, which update the
 * comparison and selection flags, clear scan records, rebroadcast changes or open the scanner. The
 * top-right menu reads those flags to choose between adding a class, starting a score comparison
 * or showing a hint, and audio replies arrive in onSuccess and onFailure2 under the request name
 * "audio/getaudioinfo".
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.ScanFileHelper;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.utils.DisplayUtils;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考试班级列表页
 */
public class ExamClassListH5Activity extends BaseH5Activity implements View.OnClickListener, ResultListener {

    /**
     * Read from mInputData.data in initViews; sent in the audio info request and passed on to the
     * add-class page.
     */
    private String paperId;
    /**
     * Read from mInputData.data in initViews; passed to the score comparison and add-class pages.
     */
    private String testId;

    /**
     * False until the page's "hasEnded" event or a resume with change type 2 sets it; the score
     * comparison menu item branches on it first.
     */
    private boolean canCompare = false;
    /**
     * Only checked once canCompare is true; while false, the comparison menu item shows a toast
     * instead of opening the comparison page.
     */
    private boolean enoughClassesToCompare = false; // 标记考试是否可以进行成绩对比
    /**
     * Set by the page's "isAllSelected" event; when true, the add-class menu item shows a hint
     * toast instead of opening the add-class page.
     */
    public boolean allSelected;
    /**
     * While true, a successful audio reply leads to a download prompt instead of opening the audio
     * page, and onFailure2 shows no error toast.
     */
    private boolean audioPending; // 首次创建时提示下载音频
    /**
     * Holds the dialog returned by ScanHelper.showCameraDialog in the "scanSheet" branch so
     * onDestroy can dismiss it.
     */
    private CommonDialog loadingDialog3;
    /**
     * Both receivers are created in initViews and unregistered in onDestroy.
     */
    private BroadcastReceiver reloadStudentReceiver;
    // 人工纠错广播接收器
    private BroadcastReceiver reloadCorrectionReceiver;

    @Override
    public void initViews() {
        super.initViews();
        // Sets up the menu button; it is hidden again further down when immersion is enabled.
        topRightFirstImage.setImageResource(R.drawable.top_bar_add);
        topRightFirstImage.setVisibility(View.VISIBLE);
        topRightFirstImage.setOnClickListener(this);
        // 显示引导页（只允许显示一次）
        if (!isImmersionEnabled() && SpUtils.getBoolean("sp_guide_class_list", true)) {
            // The preference defaults to true and is set to false right after, so the guide opens
            // at most once and never in immersion mode.
            GuideActivity.startGuidePage(activity, 1000);
            SpUtils.putBoolean("sp_guide_class_list", false);
        }
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon and the back key both close this page through the application's
                // finishActivity.
                MyApplication.getInstance().finishActivity(ExamClassListH5Activity.class);
            }
        });
        if (mInputData != null) {
            paperId = mInputData.data.get("paperId");
            testId = mInputData.data.get("testId");
            if (mInputData.intentData != null) {
                String isFirstCreate = mInputData.intentData.get("isFirstCreate");
                if (!TextUtils.isEmpty(isFirstCreate)) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so any
                    // other non-empty value leaves audioPending false.
                    audioPending = Boolean.parseBoolean(isFirstCreate);
                }
            }
        }
        // 处理音频下载
        if (audioPending) {
            // The request name doubles as the key that onSuccess and onFailure2 switch on.
            sendRequest("audio/getaudioinfo",
                    new String[]{"paperId"}, new String[]{paperId},
                    "audio/getaudioinfo", this);
        }
        if (isImmersionEnabled()) {
            topRightFirstImage.setVisibility(View.GONE);
        }

        // 注册广播接收器，接收更改学生后的刷新通知
        reloadStudentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both receivers just reload the web view so the page fetches its data again.
                mWebView.reload();
            }
        };
        IntentFilter reloadFilter = new IntentFilter("filter_change_student");
        registerReceiver(reloadStudentReceiver, reloadFilter);

        // 注册广播接收器，接收人工纠错完成后的刷新通知
        reloadCorrectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWebView.reload();
            }
        };
        IntentFilter reloadCorrectionFilter = new IntentFilter("filter_pic_corrections_success");
        registerReceiver(reloadCorrectionReceiver, reloadCorrectionFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-zero value stored by another page means this list is stale. For example, 2 reloads
        // the page and sets canCompare to true, and any other non-zero value only reloads. The
        // value is reset to 0 so the next resume does not reload again.
        int changeType = SpUtils.getInt("sp_exam_class_page_changed", 0);
        if (changeType != 0) {
            mWebView.reload();
            if (changeType == 2) {
                canCompare = true;
            }
            SpUtils.putInt("sp_exam_class_page_changed", 0);
        }
        LogUtils.info(className, "changeType===>" + changeType);
    }

    @Override
    public boolean customizedLocalEvent(String url, final String event) {
        LogUtils.debug("customizedLocalEvent", "ExamClassListH5Activity   " + url + "   " + event);
        switch (url) {
            case "exam_end":
                // H5通知客户端考试完成状态已更新
                try {
                    // Expects the event shaped as {"data":{"testId":...,"classId":[...]}}. A
                    // missing key or wrong type throws JSONException, which is printed and
                    // skipped.
                    JSONObject params = new JSONObject(event);
                    JSONObject data = params.getJSONObject("data");
                    // This local testId shadows the field and comes from the event itself.
                    String testId = data.getString("testId");
                    JSONArray classIds = data.getJSONArray("classId");
                    for (int i = 0; i < classIds.length(); i++) {
                        // 清除拍照相关记录
                        ScanHelper.removeValue(testId, (String) classIds.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            case "exam_delete":
                // H5通知客户端考试已删除
                try {
                    JSONObject params = new JSONObject(event);
                    JSONObject data = params.getJSONObject("data");
                    // 清除拍照相关记录
                    ScanHelper.removeValue(data.getString("testId"), data.getString("classId"));
                    Intent intent = new Intent("filter_exam_changed");
                    activity.sendBroadcast(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            case "isAllSelected":
                // 是否已全部选择班级
                if ("1".equals(event)) {
                    allSelected = true;
                } else {
                    allSelected = false;
                }
                return true;
            case "hasEnded":
                // 用于进行考试状态判断，包括是否可以进行成绩对比
                if (TextUtils.equals("0", event)) {
                    canCompare = false;
                    enoughClassesToCompare = true;
                } else if (TextUtils.equals("1", event)) {
                    canCompare = true;
                    enoughClassesToCompare = false;
                } else {
                    canCompare = true;
                    enoughClassesToCompare = true;
                }
                return true;
            case "exam_page_changed":
                // H5通知客户端页面状态已更新
                Intent intent = new Intent("filter_exam_changed");
                activity.sendBroadcast(intent);
                return true;
            case "scanSheet":
                // The dialog and activity launch are run through ThreadUtils.runOnMainThread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (FeatureSwitch.isSupported()) {
                            Intent intent = new Intent(activity, ScanSheetNewActivity.class);
                            // The whole event string is forwarded unparsed as "jsonData".
                            intent.putExtra("jsonData", event);
                            intent.putExtra("jump_tag", "jump_from_class_list");
                            startActivity(intent);
                        } else {
                            // The dialog reference is kept so onDestroy can dismiss it.
                            loadingDialog3 = ScanHelper.showCameraDialog(activity);
                        }
                    }
                });
                return true;
            default:
                return super.customizedLocalEvent(url, event);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.image_top_right_first) {
            MobclickAgent.onEvent(activity, "syls_2_27");
            // Both analytics events fire before the menu opens.
            onVideoDone();
        }
    }

    /**
     * 弹出式菜单
     */
    private void onVideoDone() {
        // Builds a new popup menu on each tap with three items: audio, add class and score
        // comparison. Each item dismisses the popup before it acts, and that dismissal restores
        // the window alpha through the dismiss listener set at the end.
        LayoutInflater inflater = (LayoutInflater)
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_exam_menu, null);
        TextView audio = layout.findViewById(R.id.tv_menu_audio);
        TextView classes = layout.findViewById(R.id.tv_menu_add_class);
        TextView analysis = layout.findViewById(R.id.tv_menu_score_compare);
        // The popup is 150dp wide and as tall as its content.
        final PopupWindow popupWindow = new PopupWindow(layout, DisplayUtils.dp2px(150.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, focusability and outside-touchable are set together so a touch
        // outside the popup or the back key closes it.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        setBackgroundAlpha(0.75f);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Shifted 116dp left of the anchor's left edge and 2dp below it, so the 150dp menu stays
        // near the right-side button.
        popupWindow.showAsDropDown(topRightFirstImage, -DisplayUtils.dp2px(116.0F), DisplayUtils.dp2px(2.0F));
        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(activity, "syls_2_28");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                MobclickAgent.onEvent(activity, "sy_1_38");
                // Unlike the silent request in initViews, this one goes through
                // sendRequestWithLoading; its reply still goes to onSuccess, where audioPending
                // decides between the prompt and opening the audio page.
                sendRequestWithLoading("audio/getaudioinfo",
                        new String[]{"paperId"}, new String[]{paperId},
                        "audio/getaudioinfo", ExamClassListH5Activity.this, true);
            }
        });
        classes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(activity, "syls_2_29");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                MobclickAgent.onEvent(activity, "sy_1_10");
                if (allSelected) {
                    ToastUtils.showToast(getResources().getString(R.string.exam_add_class_hint));
                } else {
                    onQuit();
                }
            }
        });
        analysis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(activity, "syls_2_30");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                // Both flags true opens the comparison page with testId. canCompare true with
                // enoughClassesToCompare false shows a toast and returns early, so the analytics
                // event below is skipped. canCompare false shows a dialog whose two buttons only
                // close it.
                if (canCompare) {
                    if (!enoughClassesToCompare) {
                        ToastUtils.showToast(getResources().getString(R.string.dialog_msg_no_enough_cla_compare));
                        return;
                    } else {
                        Intent intent2 = new Intent(activity, ScoreCompareH5Activity.class);
                        intent2.putExtra("testId", testId);
                        startActivity(intent2);
                    }
                } else {
                    new CommonDialog.Builder(activity)
                            .setConfirmText(getResources().getString(R.string.dialog_confirm_cla_compare))
                            .setMessage(getResources().getString(R.string.dialog_msg_cla_compare))
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(true)
                            .setButtonListener(new CommonDialog.ButtonListener() {
                                @Override
                                public void onCancel(View view, CommonDialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void onConfirm(View view, CommonDialog dialog) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }).show();
                }
                // Reached in the dialog and comparison-page cases, not after the toast's early
                // return.
                MobclickAgent.onEvent(activity, "sy_1_58");
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1.0f);
            }
        });
    }

    private void onQuit() {
        // The title-bar settings are serialized into the "openViewJson" extra, and the jump tag
        // and both ids are added as plain extras.
        EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
        openViewData.localTitleBar = true;
        openViewData.title = getResources().getString(R.string.top_title_add_class);
        String json2 = JsonUtils.toJson2(openViewData);
        Bundle extras = new Bundle();
        extras.putString("openViewJson", json2);
        Intent intent = new Intent(activity, ExamAddClassH5Activity.class);
        intent.putExtras(extras);
        intent.putExtra("jump_tag", "jump_from_class_list");
        intent.putExtra("testId", testId);
        intent.putExtra("paperId", paperId);
        startActivity(intent);
    }

    /**
     * 弹出popupWindow时需要降低屏幕透明度
     *
     * @param bgAlpha 设置的透明度数值
     */
    private void setBackgroundAlpha(float bgAlpha) {
        // Alpha 1.0 clears the dim flag and any other value adds it. The popup calls this with
        // 0.75 on open and with 1.0 on dismiss.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha;
        if (bgAlpha == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(lp);
    }

    @Override
    public void onSuccess(final String result, String RequestName) {
        // Only "audio/getaudioinfo" is handled; replies under other names are ignored.
        switch (RequestName) {
            case "audio/getaudioinfo":
                try {
                    final JSONObject json = new JSONObject(result);
                    // An empty or missing "normalUrl" counts as no audio, so a toast is shown, as
                    // it is when the reply is not valid JSON.
                    if (StringUtils.isNotEmpty(json.optString("normalUrl"))) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // On first creation, the three local files for the paper id are
                                // looked up by suffix. If any one is found, the flag is cleared
                                // and nothing opens. If none is found, the download prompt is
                                // shown.
                                if (audioPending) {
                                    File localFileN = ScanFileHelper.getScanFile(json.optLong("paperId"), "_normal.mp3");
                                    File localFileS = ScanFileHelper.getScanFile(json.optLong("paperId"), "_slow.mp3");
                                    File localFileF = ScanFileHelper.getScanFile(json.optLong("paperId"), "_fast.mp3");
                                    if (localFileN != null || localFileS != null || localFileF != null) {
                                        audioPending = false;
                                    } else {
                                        new CommonDialog.Builder(activity)
                                                .setCancelText(getResources().getString(R.string.audio_down_cancel))
                                                .setConfirmText(getResources().getString(R.string.audio_down_hint_confirm))
                                                .setMessage(getResources().getString(R.string.audio_down_hint))
                                                .setButtonListener(new CommonDialog.ButtonListener() {
                                                    @Override
                                                    public void onCancel(View view, CommonDialog dialog) {
                                                        MobclickAgent.onEvent(activity, "syls_2_25");
                                                        MobclickAgent.onEvent(activity, "sy_1_39");
                                                        if (dialog != null) {
                                                            dialog.dismiss();
                                                        }
                                                        // Both buttons clear audioPending, so later replies
                                                        // from the menu open the audio page directly.
                                                        audioPending = false;
                                                    }

                                                    @Override
                                                    public void onConfirm(View view, CommonDialog dialog) {
                                                        MobclickAgent.onEvent(activity, "syls_2_24");
                                                        MobclickAgent.onEvent(activity, "sy_1_40");
                                                        if (dialog != null) {
                                                            dialog.dismiss();
                                                        }
                                                        audioPending = false;
                                                        Intent intent2 = new Intent(activity, ExamAudioActivity.class);
                                                        // The raw reply string is forwarded as "audioData".
                                                        intent2.putExtra("audioData", result);
                                                        startActivity(intent2);
                                                    }
                                                }).show();
                                    }
                                } else {
                                    Intent intent2 = new Intent(activity, ExamAudioActivity.class);
                                    intent2.putExtra("audioData", result);
                                    startActivity(intent2);
                                }
                            }
                        });
                    } else {
                        ToastUtils.showToast(getResources().getString(R.string.audio_no_resource));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getResources().getString(R.string.audio_no_resource));
                }
                break;
        }
    }

    @Override
    public void onFailure2(String errorCode, String RequestName, String msg) {
        switch (RequestName) {
            case "audio/getaudioinfo":
                // Failures during the first-creation check stay silent; only failures of later
                // requests show an error toast.
                if (!audioPending) {
                    ToastUtils.showToast(getResources().getString(R.string.audio_info_error));
                }
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Consumes the back key and closes the page the same way as the back icon; other
                // keys go to the base class.
                MyApplication.getInstance().finishActivity(ExamClassListH5Activity.class);
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected void onDestroy() {
        // The camera dialog is dismissed and cleared before the base class is torn down.
        if (loadingDialog3 != null) {
            loadingDialog3.dismiss();
            loadingDialog3 = null;
        }
        super.onDestroy();
        // The null checks skip unregistering a receiver that initViews never assigned.
        if (reloadStudentReceiver != null) {
            unregisterReceiver(reloadStudentReceiver);
        }
        if (reloadCorrectionReceiver != null) {
            unregisterReceiver(reloadCorrectionReceiver);
        }
    }
}

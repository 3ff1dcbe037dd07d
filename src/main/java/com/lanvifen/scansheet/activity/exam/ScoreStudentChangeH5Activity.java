/*
 * Lets the user edit either the subjective or the objective scores of a student on a web page,
 * while the native top bar drives saving and leaving. The isTive intent value picks the mode: 0 is
 * subjective and 1 is objective. Save and back clicks only send messages to the page, and the page
 * answers through customizedLocalEvent. A successful save broadcasts filter_change_student and
 * finishes. On back, the page reports whether there are unsaved edits, and if there are, a confirm
 * dialog asks before leaving.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.Intent;
import android.view.View;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description 扫描 学生成绩单  主观&客观
 */
public class ScoreStudentChangeH5Activity extends BaseH5Activity {
    private CommonDialog confirmDialog;
    private int changeMode;
    private int currentMode = 0;
    /**
     * These are the values currentMode takes; it stays 0 when no mode is recognised.
     */
    int modeSubjective = 1;
    int modeObjective = 2;

    @Override
    public void initViews() {
        super.initViews();
        // parseInt throws NumberFormatException when isTive is missing or not a number, so callers
        // need to supply it.
        changeMode = Integer.parseInt(mInputData.intentData.get("isTive"));
        //保存按钮
        mRightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeMode == 0) {
                    //保存主观题分数
                    mWebView.send("saveScore");
                } else if (changeMode == 1) {
                    //保存客观题分数
                    mWebView.send("saveOption");
                }
            }
        });
        mRightTv.setText("保存");
        mRightTv.setVisibility(View.VISIBLE);
        if (changeMode == 0) {
            mTitleTv.setText("修改主观题分数");
            // changeMode 0 maps to currentMode 1 and changeMode 1 maps to 2; any other value
            // leaves currentMode at 0, and the back icon then sends nothing.
            currentMode = modeSubjective;
        } else if (changeMode == 1) {
            mTitleTv.setText("修改客观题分数");
            currentMode = modeObjective;
            // Each guide shows only once: its flag defaults to true and is cleared after the first
            // display. The immersion setting decides which guide and flag apply.
            if (isImmersionEnabled()) {
                if (SpUtils.getBoolean2("sp_guide_student_user_score_changed", true)) {
                    GuideActivity.startGuidePage(activity, 1011);
                    SpUtils.putBoolean("sp_guide_student_user_score_changed", false);
                }
            } else {
                if (SpUtils.getBoolean2("sp_guide_change_keguanti", true)) {
                    GuideActivity.startGuidePage(activity, 1004);
                    SpUtils.putBoolean("sp_guide_change_keguanti", false);
                }
            }

        }
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does not finish directly; the page's saveBoolen reply decides what happens
                // next.
                if (currentMode == modeSubjective) {
                    mWebView.send("saveReviseZhuguan");
                } else if (currentMode == modeObjective) {
                    mWebView.send("saveReviseKeguan");
                }
            }
        });
        mBackIv.setImageResource(R.drawable.ic_close);
    }

    @Override
    public boolean customizedLocalEvent(String method, final String data) {
        switch (method) {
            case "saveScoreSuccess":
                //保存成功
                Intent intent = new Intent("filter_change_student");
                activity.sendBroadcast(intent);
                finish();
                return true;
            // The failure message is consumed without action, so the screen stays open for another
            // try.
            case "saveScoreFailure":
                //保存失败
                return true;
            case "saveBoolen":
                try {
                    JSONObject json = new JSONObject(data);
                    // optBoolean is false when revise is missing, which finishes without asking;
                    // invalid JSON is only logged and the screen stays open.
                    boolean revise = json.optBoolean("revise");
                    if (revise) {
                        onVideoDone();
                    } else {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.customizedLocalEvent(method, data);
        }
    }

    private void onVideoDone() {
        // Built once and reused on later back presses.
        if (confirmDialog == null) {
            confirmDialog = new CommonDialog.Builder(activity)
                    .setCancelable(true)
                    .setRightButtonText(getResources().getString(R.string.dialog_confirm))
                    .setLeftButtonText(getResources().getString(R.string.dialog_cancel))
                    .setMessage("修改信息还未保存\n 您确定要退出吗?")
                    .build(new CommonDialog.ButtonListener() {
                        @Override
                        public void onLeftClick(View v, CommonDialog dialog) {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                        }

                        @Override
                        public void onRightClick(View v, CommonDialog dialog) {
                            // The right button confirms leaving, so finishing drops the unsaved
                            // edits.
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                            finish();
                        }
                    });
        }
        // The isFinishing check avoids showing the dialog while the activity is already closing.
        if (confirmDialog != null && !isFinishing()) {
            confirmDialog.show();
        }
    }
}

/*
 * Hosts a web page for adding a class or a student, choosing the page URL and title from the
 * page_type extra. The page drives native behaviour through customizedLocalEvent. selectGrade runs
 * showGradePicker, whose chosen grade is sent back as selectGradeHanlde, and success events set
 * page-changed flags or send a broadcast. Both the top-bar back icon and the system back key only
 * send canGoback to the page. The page's gobackConfirm reply then decides whether the activity
 * finishes at once or asks first.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.a.a.d.d;
import com.a.a.f.b;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.entity.SelectGradeEntity;
import com.lanvifen.scansheet.helper.ParamsBuilder;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddClassH5Activity extends BaseH5Activity {
    private b pickerView;
    private CommonDialog confirmDialog;
    private String pageType;
    private List<SelectGradeEntity.GradeListBean> gradeList;

    @Override
    protected void initViews() {
        super.initViews();

        // A missing or unrecognised page_type leaves mMainUrl and the title untouched.
        pageType = getIntent().getStringExtra("page_type");
        if (!TextUtils.isEmpty(pageType)) {
            switch (pageType) {
                case "page_class_manage":
                    mMainUrl = ApiUrls.addClassPath + "?" + ParamsBuilder.buildParams(new String[0],
                            new String[0]);
                    mTitleTv.setText("添加班级");
                    break;
                case "page_stu_manage":
                    // classId is passed to the URL builder as given, even when the extra is
                    // absent.
                    String classId = getIntent().getStringExtra("classId");
                    mMainUrl = ApiUrls.addStudentUrl + "?" + ParamsBuilder.buildParams(new String[]{"classId"},
                            new String[]{classId});
                    mTitleTv.setText("添加学生");
                    break;
            }
        }

        // The back icon does not finish the activity directly; the page replies with
        // gobackConfirm, which sendThirdPrivacyPolicy handles.
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.send("canGoback");
            }
        });
        mIsAppDo = false;
    }

    @Override
    public boolean customizedLocalEvent(String type, final String data) {
        // Returns true for the four types handled here; any other type gets the superclass result.
        boolean result = true;
        switch (type) {
            case "selectGrade":
                // showGradePicker builds and shows views, so it is posted to the main thread.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showGradePicker(data);
                    }
                });
                break;
            case "add_class_suc":
                // Sets both page-changed flags through SpUtils; adding a student instead
                // broadcasts filter_student_add and sets only the student-manage flag.
                SpUtils.putBoolean("sp_class_manage_page_changed", true);
                SpUtils.putBoolean("sp_exam_page_changed", true);
                break;
            case "add_student_suc":
                Intent intent3 = new Intent("filter_student_add");
                mContext.sendBroadcast(intent3);
                SpUtils.putBoolean("sp_stu_manage_page_changed", true);
                break;
            case "gobackConfirm":
                sendThirdPrivacyPolicy(data);
                break;
            default:
                result = super.customizedLocalEvent(type, data);
                break;
        }
        return result;
    }

    /**
     * Expects data like {"canGoback":false,"popString":"..."}: true finishes at once, and false
     * asks first using popString. A missing key throws JSONException, which is only logged, so the
     * activity stays open.
     */
    private void sendThirdPrivacyPolicy(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            boolean canGoback = obj.getBoolean("canGoback");
            String popString = obj.getString("popString");
            if (canGoback) {
                finish();
            } else {
                // A new dialog is built on each call and replaces the stored reference; Cancel
                // only dismisses it, OK finishes the activity, and onDestroy dismisses whatever is
                // left.
                confirmDialog = new CommonDialog.Builder(mContext)
                        .setCancelable(true)
                        .setMessage(popString)
                        .setNegativeText("取消").setPositiveText("确定")
                        .create(new CommonDialog.ButtonListener() {
                            @Override
                            public void onNegativeClick(View v, CommonDialog dialog) {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositiveClick(View v, CommonDialog dialog) {
                                finish();
                            }
                        });
                confirmDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showGradePicker(String data) {
        // When gradeEntity is null, gradeList keeps its previous value.
        SelectGradeEntity gradeEntity = JsonUtils.fromJson(data, SelectGradeEntity.class);
        if (gradeEntity != null) {
            gradeList = gradeEntity.getGradeList();
        }

        try {
            // pickerView is built only on the first call, with the gradeList available then; later
            // calls reuse it without passing the list again.
            if (pickerView == null) {
                // 条件选择器
                pickerView = new com.a.a.b.a_2(AddClassH5Activity.this, new d() {
                    @Override
                    public void a(int options1, int option2, int options3, View v) {
                        //返回的分别是三个级别的选中位置
                        SelectGradeEntity.GradeListBean item = gradeList.get(options1);
                        if (item != null) {
                            int gradeId = item.getId();
                            String gradeName = item.getName();
                            // Only the first index is used, looked up in the current gradeList
                            // field; e.g. id 3 and name A become {gradeId:3,gradeName:"A"}, with
                            // unquoted keys.
                            String data = String.format("{gradeId:%d,gradeName:\"%s\"}", gradeId, gradeName);
                            if (mWebView != null) {
                                mWebView.send("selectGradeHanlde", data);
                            }
                        }
                    }
                }).a(R.layout.layout_pickerview, new com.a.a.d.a_2() {
                    @Override
                    public void a(View v) {
                        // Wires btnSubmit and btnCancel from layout_pickerview: submit calls k()
                        // before f(), and cancel calls f() alone.
                        final TextView tvSubmit = (TextView) v.findViewById(R.id.btnSubmit);
                        final TextView ivCancel = (TextView) v.findViewById(R.id.btnCancel);

                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pickerView.k();
                                pickerView.f();
                            }
                        });

                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pickerView.f();
                            }
                        });
                    }
                })
                        .a(15)
                        .a(2.5f)
                        .b(mContext.getResources().getColor(R.color.line_color))
                        .c(mContext.getResources().getColor(R.color.text_black_color_1))
                        .d(mContext.getResources().getColor(R.color.text_black_color_3))
                        .a();
                pickerView.a(gradeList);
            }
            // Runs on every call, including the first; any exception from building pickerView or
            // from this call is only logged.
            pickerView.d();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hides the soft keyboard after the attempt, whether or not it succeeded.
        onVideoDone();
    }

    private void onVideoDone() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Requires both an active input method and a focused view with a window token; otherwise
        // nothing happens.
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager
                        .HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Does not call super, so the system back key never finishes the activity directly; the page's
     * gobackConfirm reply decides.
     */
    @Override
    public void onBackPressed() {
        // 不让webview后退
        mWebView.send("canGoback");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing, for example after OK finished the activity
        // without dismissing it.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }
}

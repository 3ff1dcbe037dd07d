/*
 * Shows a web page for managing either the students of one class or the list of classes, picked by
 * the "page_type" extra, with student mode as the default. The top-right button opens
 * AddClassH5Activity to add a student or a class. Events raised by the page arrive in
 * customizedLocalEvent, which opens the rename, share or add-student screens, deletes local
 * student records or sets SpUtils flags. A rename goes from the page's JSON through
 * showRenameDialog to sendRequest, and the reply comes back to onSuccess by tag. The page reloads
 * on the "filter_student_add" broadcast and in onResume when this mode's flag is set.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.ekwplugins.utils.JsonBuilder;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.exam.AddClassH5Activity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.entity.ShareStudentEntity;
import com.lanvifen.scansheet.greendao.manager.StudentManager;
import com.lanvifen.scansheet.helper.ParamsBuilder;
import com.lanvifen.scansheet.listener.TencentUiListener;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.view.dialog.AddClassDialog;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.lanvifen.scansheet.view.dialog.ShareDialog2;
import com.lanvifen.scansheet.view.dialog.ShareStudentDialog;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassManageH5Activity extends BaseH5Activity implements ResultListener {

    /**
     * Invitation share dialog; sendThirdPrivacyPolicy dismisses the old one before making a new
     * one, so at most one is kept.
     */
    private ShareDialog2 shareDialog;
    /**
     * Built once, on first use; its listener keeps the tag from the call that created it, and
     * later calls only show it again.
     */
    private AddClassDialog inputDialog;
    /**
     * After initViews it is never empty: a missing or empty extra becomes "page_stu_manage", and
     * any other value means class mode.
     */
    private String pageType;
    private String classId;
    /**
     * Both callback names are parsed from the rename JSON's "succb" and "failcb" each time a name
     * is confirmed.
     */
    private String failCallback;
    private String succCallback;
    /**
     * changeStuName sets this and stuJson to the same JSON, so the confirm step finds the data
     * whichever field it reads.
     */
    private String classJson;
    private String stuJson;
    /**
     * Invalid-name warning, built once; its message is fixed by pageType at the moment it is
     * created.
     */
    private CommonDialog confirmDialog;
    /**
     * Reloads the page on the "filter_student_add" broadcast; it is registered in initViews and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver refreshReceiver;

    @Override
    protected void initViews() {
        super.initViews();
        pageType = getIntent().getStringExtra("page_type");
        // Falls back to student mode here, so every later pageType check compares against a
        // non-empty value.
        pageType = TextUtils.isEmpty(pageType) ? "page_stu_manage" : pageType;
        // Only student mode makes the button visible here; class mode just sets the icon and waits
        // for the page's "showAddClass" event to show it.
        if ("page_stu_manage".equals(pageType)) {
            topRightFirstImage.setVisibility(View.VISIBLE);
            topRightFirstImage.setImageResource(R.drawable.add_class);
        } else {
            topRightFirstImage.setImageResource(R.drawable.ic_add_class_icon);
        }
        topRightFirstImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageType is read at click time, so the button follows the mode set in initViews.
                if ("page_stu_manage".equals(pageType)) {
                    MobclickAgent.onEvent(activity, "syls_2_112");
                    EkwH5OpenViewData h5data = new EkwH5OpenViewData();
                    HashMap data = new HashMap<>();
                    // The class id comes from the input data this page was opened with and is
                    // forwarded to the add-student page.
                    data.put("classId", mInputData.data.get("classId"));
                    h5data.data = data;
                    h5data.url = ApiUrls.addStudentUrl;
                    h5data.title = "添加学生";
                    h5data.localTitleBar = true;
                    String openViewJson = JsonUtils.toJson2(h5data);
                    Bundle bundle = new Bundle();
                    bundle.putString("openViewJson", openViewJson);
                    Intent intent = new Intent(activity, AddClassH5Activity.class);
                    intent.putExtras(bundle);
                    // The page_type extra tells AddClassH5Activity which mode opened it.
                    intent.putExtra("page_type", "page_stu_manage");
                    startActivity(intent);
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_119");
                    EkwH5OpenViewData h5data = new EkwH5OpenViewData();
                    // In class mode the add-class page URL is built from the base URL plus a path,
                    // not from a fixed full URL.
                    h5data.url = ApiUrls.getBaseUrl() + ApiUrls.addClassPath;
                    h5data.title = "添加班级";
                    h5data.localTitleBar = true;
                    String openViewJson = JsonUtils.toJson2(h5data);
                    Bundle bundle = new Bundle();
                    bundle.putString("openViewJson", openViewJson);
                    Intent intent = new Intent(activity, AddClassH5Activity.class);
                    intent.putExtras(bundle);
                    intent.putExtra("page_type", "page_class_manage");
                    startActivity(intent);
                }
            }
        });
        // Class mode replaces the title and the main URL; student mode keeps whatever
        // BaseH5Activity set up. The two empty arrays mean buildParams gets no extra keys or
        // values.
        if (!"page_stu_manage".equals(pageType)) {
            mTitleTv.setText("班级管理");
            mMainUrl = ApiUrls.getBaseUrl() + ApiUrls.crmClassListPath + "?" + ParamsBuilder.buildParams(new String[]{}, new String[]{});
        }
        // onSuccess sends this broadcast after a rename, so a successful rename reloads the page
        // twice: once here and once directly.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mWebView.reload();
            }
        };
        IntentFilter filter = new IntentFilter("filter_student_add");
        // Registered against this activity, so onDestroy must unregister it to avoid leaking the
        // receiver.
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    protected void setupData() {
        super.setupData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each mode checks only its own flag. The flag is cleared right after the reload, so one
        // change gives one reload. For example, a "student_delete" event sets the class flag, and
        // the class list reloads on its next resume.
        if ("page_stu_manage".equals(pageType)) {
            if (SpUtils.getBoolean2("sp_stu_manage_page_changed", false)) {
                onVideoDone();
                SpUtils.putBoolean("sp_stu_manage_page_changed", false);
            }
        } else {
            if (SpUtils.getBoolean2("sp_class_manage_page_changed", false)) {
                onVideoDone();
                SpUtils.putBoolean("sp_class_manage_page_changed", false);
            }
        }
    }

    /**
     * Reloads the web view; onResume calls it when a change flag is set.
     */
    protected void onVideoDone() {
        Log.i(className, "====> reloadView");
        mWebView.reload();
    }

    @Override
    public boolean customizedLocalEvent(String eventId, final String json) {
        boolean handled = false;
        switch (eventId) {
            case "changeStuName":
                handled = true;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MobclickAgent.onEvent(activity, "sy_1_83");
                        stuJson = json;
                        classJson = json;
                        // Passing true empties the input, so each rename starts from a blank
                        // field.
                        showRenameDialog(true, "tag_rename_stu");
                    }
                });
                break;
            case "addStu":
                handled = true;
                try {
                    // Expects {"data":{"classId":...}}; if data is missing or classId is empty, no
                    // screen opens.
                    JSONObject jsonObject = new JSONObject(json);
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        String classIdValue = data.optString("classId");
                        if (StringUtils.isNotEmpty(classIdValue)) {
                            Intent intent = new Intent(activity, AddStudentActivity.class);
                            intent.putExtra(AddStudentActivity.CLASS_ID_KEY, classIdValue);
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "showAddClass":
                handled = true;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        topRightFirstImage.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case "exam_page_changed":
                handled = true;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SpUtils.putBoolean("sp_exam_page_changed", true);
                    }
                });
                break;
            case "inviteStudent":
                handled = true;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        sendThirdPrivacyPolicy(json);
                    }
                });
                break;
            case "shareEvent":
                handled = true;
                // A JSON string that does not map to ShareStudentEntity gives null, and then no
                // dialog is shown.
                ShareStudentEntity entity = JsonBuilder.toObject(json, ShareStudentEntity.class);
                if (entity != null) {
                    new ShareStudentDialog(activity, entity).show();
                }
                break;
            case "student_delete":
                handled = true;
                // Reads "studentId" and deletes that record from the local database; the class
                // flag below is set even when json is empty.
                if (StringUtils.isNotEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String studentId = jsonObject.optString("studentId");
                        StudentManager.getInstance().deleteById(Long.parseLong(studentId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Marks the class list as stale so it reloads on its next onResume.
                SpUtils.putBoolean("sp_class_manage_page_changed", true);
                break;
        }
        if (!handled) {
            return super.customizedLocalEvent(eventId, json);
        }
        return true;
    }

    /**
     * Reads "url", "shareTitle" and "shareSubTitle" and shows them in a share dialog; malformed
     * JSON is logged and nothing is shown.
     */
    private void sendThirdPrivacyPolicy(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            // The version is joined with "&", so a url of "p?id=7" becomes "p?id=7&v=2.5".
            String url = String.format("%s&v=%s", jsonObject.optString("url"), "2.5");
            String title = jsonObject.optString("shareTitle");
            String content = jsonObject.optString("shareSubTitle");

            if (shareDialog != null) {
                shareDialog.dismiss();
            }
            shareDialog = new ShareDialog2(this, 2, url, title, content, "");
            shareDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the name-input dialog. On confirm it checks the length, builds the request parameters
     * from the stored JSON and sends them with this activity as the result listener.
     */
    private void showRenameDialog(boolean clearText, final String tag) {
        if (inputDialog == null) {
            inputDialog = new AddClassDialog(activity, new AddClassDialog.InputDialogListener() {
                @Override
                public void onCancelClick(AddClassDialog dialog, View view, String content) {
                    if (inputDialog != null) {
                        inputDialog.dismiss();
                    }
                }

                @Override
                public void onConfirmClick(AddClassDialog dialog, View view, String content) {
                    if (inputDialog != null) {
                        // The dialog closes before validation, so an invalid name moves the user
                        // to the warning dialog, which can reopen this one.
                        inputDialog.dismiss();
                    }
                    // Names must be 2 to 10 characters long
                    if (StringUtils.isEmpty(content) || content.length() < 2 || content.length() > 10) {
                        showInvalidNameDialog(tag);
                        return;
                    }
                    try {
                        // Student mode reads stuJson and class mode reads classJson; changeStuName
                        // fills both with the same data.
                        String infoJson = "page_stu_manage".equals(pageType) ? stuJson : classJson;
                        JSONObject jsonObject = new JSONObject(infoJson);
                        String url = jsonObject.optString("url");

                        succCallback = jsonObject.optString("succb");
                        failCallback = jsonObject.optString("failcb");

                        JSONArray data = jsonObject.optJSONArray("data");
                        String[] keys = null;
                        String[] values = null;
                        // A missing or empty "data" array leaves a single slot. Either way the
                        // last slot is kept for the new name.
                        if (data == null || data.length() == 0) {
                            keys = new String[1];
                            values = new String[1];
                        } else {
                            keys = new String[data.length() + 1];
                            values = new String[data.length() + 1];
                            // Copies each {key, val} pair in order. For example,
                            // [{"key":"id","val":"5"}] gives keys ["id","name"] and values ["5",
                            // content].
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject temp = data.getJSONObject(i);
                                String key = temp.optString("key");
                                String val = temp.optString("val");
                                keys[i] = key;
                                values[i] = val;
                            }
                        }
                        keys[keys.length - 1] = "name";
                        values[keys.length - 1] = content;

                        // The reply goes to onSuccess or onFailure2 with the same tag.
                        sendRequest(url, keys, values, tag, ClassManageH5Activity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        try {
            // Skips showing while the activity is finishing, since a dialog cannot attach to a
            // closing window.
            if (inputDialog != null && !isFinishing()) {
                // Only student mode changes the title and hint; class mode keeps the dialog's own
                // defaults.
                if ("page_stu_manage".equals(pageType)) {
                    inputDialog.setTitleText("修改学生姓名");
                    inputDialog.setHintText(getResources().getString(R.string.stu_list_et_hint));
                }
                // When reopened from the invalid-name warning, clearText is false, so the rejected
                // text stays in the field for editing.
                if (clearText) {
                    inputDialog.setInputText("");
                }
                inputDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable warning about the name length. Confirm dismisses it and reopens the rename
     * dialog with the same tag and the text kept; cancel only dismisses it.
     */
    private void showInvalidNameDialog(final String tag) {
        if (confirmDialog == null) {
            // The message is chosen when the dialog is first created, to match the student or
            // class mode.
            String message = "page_stu_manage".equals(pageType) ? getResources().getString(R.string.invalid_stu_name) : getResources().getString(R.string.invalid_class_name);
            confirmDialog = new CommonDialog.Builder(activity)
                    .setCancelable(false)
                    .setConfirmText(getResources().getString(R.string.dialog_confirm))
                    .setMessage(message)
                    .create(new CommonDialog.ButtonListener() {
                        @Override
                        public void onCancelClick(View view, CommonDialog dialog) {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                        }

                        @Override
                        public void onConfirmClick(View view, CommonDialog dialog) {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                            showRenameDialog(false, tag);
                        }
                    });
        }
        if (confirmDialog != null && !isFinishing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void onSuccess(String data, String tag) {
        // Handles replies by tag, and unknown tags are ignored. A rename broadcasts
        // "filter_student_add" so other listeners refresh, then reloads this page.
        switch (tag) {
            case "tag_rename_stu":
                Intent intent = new Intent("filter_student_add");
                activity.sendBroadcast(intent);
                mWebView.reload();
                break;
            case "tag_del_stu":
                // Deletes the local record whose id is held in classId, but only when that field
                // has a value.
                if (StringUtils.isNotEmpty(classId)) {
                    StudentManager.getInstance().deleteById(Long.parseLong(classId));
                }
                SpUtils.putBoolean("sp_class_manage_page_changed", true);
                break;
            case "tag_add_class":
                // Marks the exam page as stale.
                SpUtils.putBoolean("sp_exam_page_changed", true);
                break;
        }
    }

    @Override
    public void onFailure2(String code, String msg, String tag) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hand QQ share results back to the Tencent SDK
        if (resultCode == RESULT_OK) {
            // Only successful results with these two request codes go to the Tencent SDK; every
            // result still goes on to super.
            if (requestCode == 10103 || requestCode == 10104) {
                Tencent.onActivityResultData(requestCode, resultCode, data, new TencentUiListener());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        super.onDestroy();
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }
}

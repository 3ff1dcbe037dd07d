/*
 * Lets the user type student names one per line and uploads them for one class. A text watcher
 * wraps any line longer than 10 GBK bytes by inserting newlines. It then rebuilds the name list,
 * enables saving only when the list is non-empty, and updates the count. Save posts the class id
 * and the list as JSON. Success sets two stored flags and closes the screen. The back arrow and
 * the back key both ask for confirmation while the input is non-empty.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.Intent;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.http.JsonUtils;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.KeyboardUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.ForbidPasteEditText;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 添加学生
 */
public class AddStudentActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    /**
     * The intent extra key that onIntentReceived reads classId from.
     */
    public static String CLASS_ID_KEY = "classId";
    private String classId;
    private ImageView backButton;
    private TextView saveButton;
    private ForbidPasteEditText stuInput;
    private TextView countView;
    /**
     * Rebuilt from scratch on every text change and sent as a JSON array on save.
     */
    private List<String> names = new ArrayList<>();
    private CommonDialog exitDialog;

    @Override public void onIntentReceived(Intent extras) {
        super.onIntentReceived(extras);
        classId = extras.getStringExtra(CLASS_ID_KEY);
    }

    @Override public void initData() {
        super.initData();
        backButton = findViewById(R.id.iv_back);
        saveButton = findViewById(R.id.tv_save);
        stuInput = findViewById(R.id.et_stu);
        countView = findViewById(R.id.tv_num);
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override public void initListeners() {
        super.initListeners();
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        stuInput.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The line index of the cursor, taken from the EditText layout. It is -1 when
                // there is no selection.
                int lineIdx = getCurrentLineIndex(stuInput);
                StringBuilder t = new StringBuilder(s);
                String[] arr = s.toString().split("\\n");
                if (StringUtils.isNotEmpty(arr) && lineIdx >= 0 && lineIdx < arr.length) {
                    String curLine = arr[lineIdx];
                    try {
                        // In GBK a Chinese character takes 2 bytes and an ASCII character takes 1.
                        // For example, six Chinese characters make 12 bytes, which is over 10, so
                        // this line is rewrapped.
                        int len = curLine.getBytes("GBK").length;
                        StringBuilder cur = new StringBuilder();
                        if (len > 10) {
                            // curIdx is where the current line starts in the full text, and
                            // realStart is the edit start relative to that line.
                            int curIdx = t.indexOf(curLine, start - curLine.length());
                            int realStart = start - curIdx;
                            int endIdx = realStart + count;
                            int curLen = 0;
                            int offset = 0;
                            for (int i = 0; i < curLine.length();) {
                                String curChar = curLine.substring(i, i + 1);
                                int charLen = curChar.getBytes("GBK").length;
                                // For the six-character example, five characters bring curLen to
                                // 10. The sixth adds 2, giving 12, which is over 10, so a newline
                                // goes before it and the count restarts at 0.
                                if (curLen + charLen > 10) {
                                    cur.append("\n");
                                    // offset counts the newlines inserted inside the newly typed
                                    // span, so the cursor lands after the typed text plus those
                                    // newlines.
                                    if (i > realStart && i < endIdx) {
                                        offset ++;
                                    }
                                    curLen = 0;
                                }
                                cur.append(curChar);
                                curLen += charLen;
                                i ++;
                            }
                            t.replace(curIdx, curIdx + curLine.length(), cur.toString());
                            // setText fires this watcher again. Every line is then at most 10
                            // bytes, so the nested call only rebuilds names.
                            stuInput.setText(t.toString());
                            stuInput.setSelection(start + count + offset);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The names come from the wrapped text. So the six-character example yields two
                // entries, of five characters and one character.
                names.clear();
                for (String cur : t.toString().split("\\n")) {
                    if (StringUtils.isNotEmpty(cur)) {
                        // Only ' ' characters are removed, and lines left empty are skipped.
                        names.add(cur.replace(" ", ""));
                    }
                }
                // Saving stays disabled while no name is present, so an empty list is never
                // posted.
                saveButton.setEnabled(StringUtils.isNotEmpty(names));
                // For example, "3人" when there are three names.
                countView.setText(String.format(Locale.getDefault(), "%d人", names.size()));
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override public void afterInit() {
        super.afterInit();
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override public void run() {
                KeyboardUtils.showKeyboard(stuInput);
            }
        }, 500);
    }

    private int getCurrentLineIndex(EditText editText) {
        int currentPosition = Selection.getSelectionStart(editText.getText());
        Layout layout = editText.getLayout();
        if (currentPosition != -1) {
            return layout.getLineForOffset(currentPosition);
        }
        return -1;
    }

    @Override public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            showExitConfirm();
        } else if (i == R.id.tv_save) {
            MobclickAgent.onEvent(getApplicationContext(), "syls_2_132");
            // The response returns to onSuccess or onFailure2, because this activity is passed as
            // the listener.
            postWithProgress("https://capi.scansheet-app.example/he/teacher/crm/doaddstudentonlynames", new String[] { "classId", "studentList" }, new String[] { classId, JsonUtils.toJson(names) }, "https://capi.scansheet-app.example/he/teacher/crm/doaddstudentonlynames", this, true);
        }
    }

    private void showExitConfirm() {
        KeyboardUtils.hideKeyboard(stuInput);
        // Empty input closes at once. Otherwise the dialog is built once and reused on later
        // presses.
        if (stuInput.getText().toString().isEmpty()) {
            finish();
            return;
        }
        if (null == exitDialog) {
            exitDialog = new CommonDialog.Builder(activity).setConfirmText("确定").setCancelText("取消").setMessage("添加的学生还未保存\n确定退出吗？").build(new CommonDialog.ButtonListener() {
                @Override public void onCancelClick(View view, CommonDialog dialog) {
                    dialog.dismiss();
                }

                @Override public void onConfirmClick(View view, CommonDialog dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
        }
        exitDialog.show();
    }

    @Override public void onSuccess(String url, String res) {
        // Both stored flags are set to true before the screen closes.
        SpUtils.putBoolean("sp_stu_manage_page_changed", true);
        SpUtils.putBoolean("sp_class_manage_page_changed", true);
        ToastUtils.showToast("添加成功~");
        finish();
    }

    @Override public void onFailure2(String url, String code, String error) {
        // The screen stays open after a failure, with the typed names intact, so saving can be
        // retried.
        ToastUtils.showToast(error);
    }

    @Override public void onBackPressed() {
        showExitConfirm();
    }

    @Override protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, so it is not left showing after the
        // activity is gone.
        KeyboardUtils.hideKeyboard(stuInput);
        if (null != exitDialog) {
            exitDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override public int getDefaultLayoutId() {
        return R.layout.activity_add_student;
    }
}

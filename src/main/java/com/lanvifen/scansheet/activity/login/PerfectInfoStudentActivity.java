/*
 * A student identity form that takes a name and a class code and leads to a fresh login. Next
 * posts "crm/checkrepeatstudent". A reply with repeat 0 opens a confirmation dialog showing the
 * teacher and class, and repeat 1 shows the server's message. Confirming posts
 * "crm/dostudentinformation", and when that succeeds reLogin sends "account/login" with the
 * account and password the login screen stored. The login reply is saved in the background, then
 * ExamMainActivity is started on the main thread. A nested InputFilter caps the name length,
 * counting each Chinese character as two.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.DeviceInfo;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.lanvifen.scansheet.view.dialog.PerfectInfoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PerfectInfoStudentActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {

    // view相关
    private TextView titleText;
    private TextView rightText;
    private ImageView backButton;

    private RelativeLayout topBarLayout;
    private RelativeLayout rootLayout;
    private EditText nameEdit;
    private EditText classCodeEdit;
    private ImageView delNameImage;
    private ImageView delCodeImage;
    private TextView classCodeHint;
    private TextView nextButton;

    private CommonDialog tipDialog;
    private PerfectInfoDialog confirmDialog;

    /**
     * Set from the "replaceStudent" extra. It only changes the title and is not sent to the
     * server.
     */
    private boolean isReplace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfect_info_student);
        ImmersionBar.with(this)
                .statusBarDarkFont(true) // 状态栏图标/文字：黑色
                .init();
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_topbar_left);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_topbar_title);
        titleText.setText("学生认证身份");
        rightText = (TextView) findViewById(R.id.tv_topbar_right);
        topBarLayout = (RelativeLayout) findViewById(R.id.layout_include_top_bar);
        nameEdit = (EditText) findViewById(R.id.et_name);
        delNameImage = (ImageView) findViewById(R.id.image_del_name);
        classCodeEdit = (EditText) findViewById(R.id.et_class_code);
        delCodeImage = (ImageView) findViewById(R.id.image_del_code);
        classCodeHint = (TextView) findViewById(R.id.tv_class_code_what);
        classCodeHint.setOnClickListener(this);
        nextButton = (TextView) findViewById(R.id.tv_next);
        nextButton.setOnClickListener(this);
        rootLayout = (RelativeLayout) findViewById(R.id.activity_perfect_info);

        // 是否是更换学生身份
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false when the extra is absent.
            isReplace = intent.getBooleanExtra("replaceStudent", false);
            if (isReplace) {
                titleText.setText("更换成学生身份");
            }
        }

        // The limit is 20 weighted units, for example 10 Chinese characters or 20 Latin letters.
        nameEdit.setFilters(new InputFilter[]{new ChineseLengthFilter(20)});
        ButtonScaleUtils.setScaleOnTouch(nextButton);
        InputBinder.bindClearIcon(nameEdit, delNameImage);
        InputBinder.bindClearClick(nameEdit, delNameImage);
        InputBinder.bindFocusIcons(nameEdit, delNameImage, null);
        InputBinder.bindEnableButton(nextButton, new TextView[]{nameEdit, classCodeEdit});
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;

            case R.id.tv_class_code_what:
                MobclickAgent.onEvent(this, "sy_2_19");
                if (tipDialog == null) {
                    // Created once and kept. It cannot be cancelled by tapping outside, and both
                    // buttons only dismiss it.
                    tipDialog = new CommonDialog.Builder(context)
                            .setCancelable(false)
                            .setButtonText("知道了")
                            .setMessage("班级码是加入你所在班级的标识, 需要通过你的英语老师获取到")
                            .setListener(new CommonDialog.ButtonListener() {
                                @Override
                                public void onLeftClick(View v, CommonDialog paramCommonDialog) {
                                    if (tipDialog != null) {
                                        tipDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onRightClick(View v, CommonDialog paramCommonDialog) {
                                    if (tipDialog != null) {
                                        tipDialog.dismiss();
                                    }
                                }
                            });
                }
                tipDialog.show();
                break;

            case R.id.tv_next:
                MobclickAgent.onEvent(this, "sy_2_20");// 输入信息的下一步
                // Next never saves directly; the server first checks for a duplicate student, and
                // onSuccess decides what follows.
                checkRepeatStudent();
                break;

        }
    }

    private void showConfirmDialog(String name, String classCode) {
        // A new dialog is built on every call and replaces the field, which the callbacks use to
        // dismiss it.
        confirmDialog = new PerfectInfoDialog(this, new PerfectInfoDialog.PerfectInfoListener() {
            @Override
            public void onCancel(PerfectInfoDialog dialog, View view) {
                MobclickAgent.onEvent(getApplicationContext(), "sy_2_22");
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
            }

            @Override
            public void onConfirm(PerfectInfoDialog dialog, View view) {
                MobclickAgent.onEvent(getApplicationContext(), "sy_2_21");
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
                // The values posted are read from the fields again at confirm time, not taken from
                // the duplicate check.
                String nameInChinese = StringUtils.getTrimmedText(nameEdit);
                String classCode = StringUtils.getTrimmedText(classCodeEdit);
                postWithProgress("crm/dostudentinformation", new String[]{"nameInChinese", "classCode"},
                        new String[]{nameInChinese, classCode}, "crm/dostudentinformation", PerfectInfoStudentActivity.this, true);
            }
        });
        // Labels and values are parallel. The name parameter actually carries the teacher name,
        // and classCode is grade plus class name joined with no separator ("G1" and "C2" give
        // "G1C2").
        confirmDialog.setInfo(new String[]{"姓名", "老师", "班级"}, new String[]{
                StringUtils.getTrimmedText(nameEdit), name, classCode
        });
        confirmDialog.show();
    }

    /**
     * 检测是否有重复的学生
     */
    private void checkRepeatStudent() {
        final String name = StringUtils.getTrimmedText(nameEdit);
        final String classCode = StringUtils.getTrimmedText(classCodeEdit);
        postWithProgress("crm/checkrepeatstudent", new String[]{"nameInChinese", "classCode"},
                new String[]{name, classCode}, "crm/checkrepeatstudent", this, true);
    }

    /**
     * 重新登录
     */
    private void reLogin() {
        // Relies on the values LoginSelectActivity saved; if none are stored, empty strings are
        // sent as account and password.
        String phone = SpUtils.getString2("sp_login_account", "");// 登录账号
        String psw = SpUtils.getString2("sp_login_psw", "");
        postWithProgress("account/login", new String[]{
                "deviceToken",
                "driverType",
                "osv",
                "ip",
                "username",
                "password"
        }, new String[]{
                DeviceInfo.getDeviceToken(context),
                DeviceInfo.getDriverType(),
                DeviceInfo.getOsVersion(),
                DeviceInfo.getIp(),
                phone,
                Md5Utils.md5(psw)
        }, "account/login", this, true);
    }

    @Override
    public void onSuccess(final String json, String action) {
        switch (action) {
            // Once the student info is accepted, a new login fetches user info that reflects it.
            case "crm/dostudentinformation":
                reLogin();
                break;

            // Only user info is saved here; the stored account, password and login type are left
            // unchanged.
            case "account/login":
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        LoginHelper.saveUserInfo(json);// 保存用户信息等
                        MyApplication.getInstance().onUserLogin();
                        gotoExamMain();
                    }
                });
                break;

            case "crm/checkrepeatstudent":
                // Values other than 0 and 1 trigger no dialog.
                int repeat = JsonUtils.optJsonInt(json, "repeat");
                if (repeat == 0) {
                    showConfirmDialog(JsonUtils.optJsonString(json, "teacherName"),
                            JsonUtils.optJsonString(json, "gradeName") +
                                    JsonUtils.optJsonString(json, "className"));
                } else if (repeat == 1) {
                    showMessage(JsonUtils.optJsonString(json, "msg"));
                }
                break;

        }
    }

    private void showMessage(String msg) {
        // Built anew for each message and not kept; both buttons dismiss the dialog they receive.
        new CommonDialog.Builder(this).setMessage(msg).setButtonText("知道了").setCancelable(false).setListener(new CommonDialog.ButtonListener() {
            @Override
            public void onLeftClick(View v, CommonDialog commonDialog) {
                commonDialog.dismiss();
            }

            @Override
            public void onRightClick(View v, CommonDialog commonDialog) {
                commonDialog.dismiss();
            }
        }).show();
    }

    private void gotoExamMain() {
        // Called from the background Runnable in onSuccess, so the activity start is posted to the
        // main thread.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, ExamMainActivity.class);
                startActivity(intent);
                MyApplication.getInstance().finishAllActivities();
            }
        });
    }

    @Override
    public void onFailure2(String json, String action, String errCode) {

    }

    /**
     * 姓名长度限制，中文字符按两个长度计算
     */
    class ChineseLengthFilter implements InputFilter {
        String chinesePattern = "[\\u4e00-\\u9fa5]";
        int maxLength;

        public ChineseLengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String destString = dest.toString();
            // Weighted length is the character count plus the Chinese count, so each Chinese
            // character counts as two: "张三" plus "ab" gives 4 + 2 = 6.
            int destLength = destString.length() + countChinese(destString);
            int sourceLength = source.toString().length() + countChinese(source.toString());

            // 超过最大长度时，只保留能放下的部分
            if (destLength + sourceLength > maxLength) {
                int remain = maxLength - destLength;
                StringBuilder allowedInput = new StringBuilder();
                int i = 0;
                // Stops as soon as remain is no longer positive. The input's total weight is
                // larger than remain, so the loop ends before running past the end of source.
                while (remain > 0) {
                    char currentChar = source.charAt(i);
                    if (isChineseChar(currentChar + "")) {
                        if (sourceLength >= 2) {
                            allowedInput.append(currentChar);
                        }
                        remain -= 2;
                    } else {
                        allowedInput.append(currentChar);
                        remain -= 1;
                    }
                    i++;
                }
                return allowedInput.toString();
            }
            // Input that fits is accepted unchanged.
            return source;
        }

        private int countChinese(String str) {
            // The pattern is compiled on every call, and each match is one Chinese character.
            Pattern pat = Pattern.compile(chinesePattern);
            Matcher mat = pat.matcher(str);

            int count = 0;
            while (mat.find()) {
                // The pattern has no groups, so groupCount() is 0 and the inner loop adds exactly
                // one per match.
                for (int i = 0; i <= mat.groupCount(); i++) {
                    count++;
                }
            }
            return count;
        }

        private boolean isChineseChar(String chineseChar) {
            // Matches only when the whole one-character string is in the Chinese range.
            return Pattern.matches(chinesePattern, chineseChar);
        }
    }

}

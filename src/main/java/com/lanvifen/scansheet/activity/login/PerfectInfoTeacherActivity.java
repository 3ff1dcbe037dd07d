/*
 * Collects a teacher's name, school and invitation code, then runs them through a chain of
 * requests. Tapping next verifies the invitation code. Success shows a confirmation dialog, and
 * confirming submits the profile. Success there logs in again with the stored phone and password.
 * A successful login saves the user info and opens the exam screen. onSuccess drives each step by
 * switching on the tag the request was posted with. The school name and schoolId come by broadcast
 * from the picker, so the receiver stays registered from afterInit until onDestroy.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.DeviceInfo;
import com.lanvifen.scansheet.utils.KeyboardUtils;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.InviteCodeHelpDialog;
import com.lanvifen.scansheet.view.dialog.PerfectInfoDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PerfectInfoTeacherActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    private View rootView;
    private EditText nameEdit;
    private ImageView nameDeleteIcon;
    private EditText codeEdit;
    private ImageView codeDeleteIcon;

    private TextView schoolNameView;
    private ImageView schoolSelectIcon;
    /**
     * Set only by the school broadcast; it stays null until a school is picked and is posted as is
     * in the profile request.
     */
    private String schoolId;

    private TextView nextButton;

    private BroadcastReceiver schoolReceiver;

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_perfect_info;
    }

    @Override
    public void initData() {
        super.initData();
        rootView = findViewById(R.id.activity_perfect_info);
        initTopBar();

        nameEdit = findViewById(R.id.et_name);
        nameDeleteIcon = findViewById(R.id.image_del_name);
        codeEdit = findViewById(R.id.et_code);
        codeDeleteIcon = findViewById(R.id.iv_del_code);
        schoolNameView = findViewById(R.id.tv_select_school);
        schoolSelectIcon = findViewById(R.id.iv_select_school);
        nextButton = findViewById(R.id.tv_next);
        // Caps the name at 20 units, where each Chinese character counts as two, so for example
        // ten Chinese characters or twenty letters and digits fill it.
        nameEdit.setFilters(new ChineseLengthFilter[]{new ChineseLengthFilter(20)});

        TextView helpView = findViewById(R.id.tv_code_help);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getApplicationContext(), "sy_2_23");

                new InviteCodeHelpDialog(PerfectInfoTeacherActivity.this).show();
            }
        });
    }

    private void initTopBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init();

        ImageView backView = findViewById(R.id.image_topbar_left);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleView = findViewById(R.id.tv_topbar_title);
        titleView.setText("老师认证身份");
    }

    @Override
    public void initListeners() {
        super.initListeners();

        rootView.setOnClickListener(this);
        schoolNameView.setOnClickListener(this);
        schoolSelectIcon.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        ButtonScaleUtils.setScaleOnTouch(nextButton);

        InputBinder.bindClearIcon(nameEdit, nameDeleteIcon);
        InputBinder.bindClearIcon(codeEdit, codeDeleteIcon);
        InputBinder.bindClearClick(nameEdit, nameDeleteIcon);
        InputBinder.bindClearClick(codeEdit, codeDeleteIcon);
        InputBinder.bindFocusIcons(nameEdit, nameDeleteIcon, null);
        InputBinder.bindFocusIcons(codeEdit, codeDeleteIcon, null);
        // Hands the next button and all three text fields to InputBinder.bindEnableButton; the
        // school label among them only gets text from the picker broadcast.
        InputBinder.bindEnableButton(nextButton, new TextView[]{nameEdit, schoolNameView, codeEdit});
    }

    @Override
    public void afterInit() {
        super.afterInit();

        // The picker reports its choice by broadcast rather than as an activity result, so both
        // the shown name and schoolId are updated here; a later broadcast overwrites an earlier
        // choice.
        schoolReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String name = intent.getStringExtra("filter_school_name");
                schoolId = intent.getStringExtra("filter_school_id");
                schoolNameView.setText(name);
            }
        };
        IntentFilter filter = new IntentFilter("filter_school");
        // Unregistered in onDestroy, whose null check covers a destroy that happens before
        // afterInit ran.
        registerReceiver(schoolReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.activity_perfect_info:
                // Tapping the background only hides the keyboard.
                KeyboardUtils.hideKeyboard(nextButton);
                break;

            case R.id.tv_select_school:
            case R.id.iv_select_school:
                goToSelectSchool();
                break;

            case R.id.tv_next:
                MobclickAgent.onEvent(getApplicationContext(), "sy_2_24");

                // Only the invitation code is sent at this point; the name is checked later in
                // submitPerfectInfo, after the server has accepted the code.
                String code = StringUtils.getText(codeEdit);
                requestVerifyInvitation(code);
                break;
        }
    }

    private void requestVerifyInvitation(String code) {
        // The full URL doubles as the request tag, so onSuccess must match this exact string to
        // continue the chain.
        String url = "https://api.example/he/teacher/account/verifyinvitation";
        postData(url, new String[]{"invitationCode"}, new String[] {code},
                url, this);
    }

    private void goToSelectSchool() {
        // With a county id already stored, the district step is skipped and the school list opens
        // directly.
        String countyId = SpUtils.getString2("sp_login_account_countyid", "");
        if(TextUtils.isEmpty(countyId)) {
            Intent intent = new Intent(className, SelectDistrictActivity.class);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(className, SelectSchoolActivity.class);
        startActivity(intent);
    }

    private void submitPerfectInfo() {
        final String name = StringUtils.getText(nameEdit);
        final String code = StringUtils.getText(codeEdit);
        final String schoolName = StringUtils.getText(schoolNameView);

        // The region is read only for display in the confirmation dialog and is not among the
        // submitted fields.
        String region = SpUtils.getString2("sp_login_account_zone", "");
        // An invalid name stops here with a toast after the code has already been verified, so
        // tapping next again repeats the verification request.
        if(!StringUtils.isValidName(name)) {
            ToastUtils.showToast(getResources().getString(R.string.complete_invalid_name));
            return;
        }

        // Nothing is submitted until the user confirms; cancelling only dismisses the dialog,
        // leaving the fields editable for another try.
        final PerfectInfoDialog dialog = new PerfectInfoDialog(className, new PerfectInfoDialog.PerfectInfoListener() {
            @Override
            public void onCancel(PerfectInfoDialog dialog, View view) {
                MobclickAgent.onEvent(getApplicationContext(), "sy_2_26");

                if(dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onConfirm(PerfectInfoDialog dialog, View view) {
                MobclickAgent.onEvent(getApplicationContext(), "sy_2_25");
                if(dialog != null) {
                    dialog.dismiss();
                }
                // name, schoolName and code were captured when the dialog was built, but schoolId
                // is read at confirm time, so a school broadcast arriving while the dialog is open
                // changes the posted id but not the posted name.
                postWithProgress("account/doperpectinformation",
                        new String[]{"nameInChinese", "schoolName", "schoolId", "invitationCode"},
                        new String[]{name, schoolName, schoolId, code}, "account/doperpectinformation",
                        PerfectInfoTeacherActivity.this, true);
            }
        });

        // Showing a dialog on a finishing activity can fail, so it is shown only while the
        // activity is alive; labels and values are paired by index.
        if(!isFinishing()) {
            String[] names = new String[]{"姓名", "学校", "地区"};
            String[] values = new String[]{name, schoolName, region};
            dialog.setInfo(names, values);
            dialog.show();
        }
    }

    private void loginAccount() {
        // Logs in again with the phone and password kept in preferences; values pair with the
        // orders keys by index, and the password goes out as its MD5 hash.
        String account = SpUtils.getString2("sp_user_phone", "");
        String password = SpUtils.getString2("sp_login_psw", "");

        String[] orders = new String[]
                {"deviceToken", "driverType", "osv", "ip", "username", "password"};
        String[] values = new String[]{DeviceInfo.getDeviceToken(className),
                DeviceInfo.getDriverType(), DeviceInfo.getOsVersion(),
                DeviceInfo.getIpAddress(), account,
                Md5Utils.md5(password)};
        postWithProgress("account/login", orders, values, "account/login", this, true);
    }

    @Override
    public void onSuccess(final String result, String type) {
        switch (type) {
            case "https://api.example/he/teacher/account/verifyinvitation":
                submitPerfectInfo();
                break;

            case "account/doperpectinformation" :
                loginAccount();
                break;

            case "account/login":
                // Saving the user info runs off the main thread; goToExam then posts back to the
                // main thread to start the next activity.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        LoginHelper.saveUserInfo(result);
                        MyApplication.getInstance().onUserLogin();
                        goToExam();
                    }
                });
                break;
        }
    }

    @Override
    public void onFailure2(String result, String type, String message) {

    }

    private void goToExam() {
        // Must run on the main thread because it is called from the background task in onSuccess;
        // the exam screen is started before the other activities are finished.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(className, ExamMainActivity.class);
                startActivity(intent);
                MyApplication.getInstance().finishOtherActivities();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(schoolReceiver != null) {
            unregisterReceiver(schoolReceiver);
        }
    }

    /**
     * 中文长度限制过滤器
     */
    class ChineseLengthFilter implements InputFilter {
        public ChineseLengthFilter(int max) {
            maxLength = max;
        }

        /**
         * 一个中文占两个字符；一个数字或字母占一个字符
         */
        String chineseCharRegex = "[\\u4e00-\\u9fa5]";

        /**
         * 最大长度
         */
        int maxLength;

        /**
         * Weighs each Chinese character as two and any other character as one. If the existing
         * text plus the insertion fits within maxLength, the insertion is kept whole; otherwise it
         * is cut to what the remaining budget allows. Example with maxLength 20: nine Chinese
         * characters already typed weigh 18, and pasting two more weighs 4. Since 22 exceeds 20,
         * count is 2, so the first character is kept and the second dropped.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {
            int dindex = 0;
            int count = 0;
            String result = "";
            //目标字符串长度 汉字*2
            int dcount = dest.toString().length() + countChinese(dest.toString());
            //源字符串长度 汉字*2
            int sourceCount = source.toString().length() + countChinese(source.toString());

            if (dcount + sourceCount > maxLength) {
                count = maxLength - dcount;
            } else {
                return source;
            }
            // The loop ends before running past source because count is below the total weight of
            // source; when the text is already full, count is zero or less and the empty result
            // rejects the insertion.
            while (count > 0) {
                char c = source.charAt(dindex);
                if (isChinese("" + c)) {
                    if (sourceCount >= 2)
                        result += "" + c;
                    count -= 2;
                } else {
                    result += "" + c;
                    count--;
                }
                dindex++;
            }
            return result;
        }

        /**
         * 输入的字符串中包含多少个中文
         */
        private int countChinese(String source) {
            // The pattern has no groups, so groupCount is zero and the inner loop adds exactly one
            // per matched character; for example "ab中文" gives 2.
            int count = 0;
            Pattern p = Pattern.compile(chineseCharRegex);
            Matcher m = p.matcher(source);
            while (m.find()) {
                for (int i = 0; i <= m.groupCount(); i++) {
                    count = count + 1;
                }
            }
            return count;
        }

        /**
         * 判断输入的字符是否为中文
         */
        private boolean isChinese(String str) {
            // True only when the whole string is a single character in the range U+4E00 to U+9FA5.
            return Pattern.matches(chineseCharRegex, str);
        }
    }
}

/*
 * Second step of registration: takes the phone number and verification code handed over by the
 * previous screen, asks for a password twice, and on a valid match posts an "account/register"
 * request. The request carries the MD5 of the password, and this activity is its result listener.
 * On success it stores the returned user info and the login credentials, opens ExamMainActivity
 * and closes the login screens. initListeners relies on nextButton having already been set by
 * initData.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;

/**
 * 注册第二步：为已验证的手机号设置密码并创建账号
 */
public class SettingPwdActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    /**
     * Phone number and verification code from the launching intent, sent as-is in the register
     * request.
     */
    private String phone;
    private String capture;
    /**
     * Password as typed, kept after the tap so onSuccess can save it once the server accepts the
     * account.
     */
    private String psw;

    /**
     * Both fields come from the same included layout, so each is looked up inside its own include
     * to tell them apart.
     */
    private EditText firstPswEdit;
    private EditText secondPswEdit;
    private TextView nextButton;

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        // Missing extras leave these null, and null is then what the register request sends.
        phone = intent.getStringExtra("phone");
        capture = intent.getStringExtra("capture");
    }

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_reset_psw;
    }

    @Override
    public void initData() {
        super.initData();
        ((TextView) findViewById(R.id.tv_topbar_title)).setText("设置密码");
        View first = findViewById(R.id.include_psw_first);
        firstPswEdit = first.findViewById(R.id.et_psw);
        View second = findViewById(R.id.include_psw_second);
        secondPswEdit = second.findViewById(R.id.et_psw);
        // The first field's hint reuses the invalid-password message, so it shows the password
        // rules before anything is typed.
        firstPswEdit.setHint(R.string.register_invalid_psw);
        secondPswEdit.setHint("请再次输入密码");
        // Each include's delete icon is wired to its own field, so it clears only that field.
        InputBinder.bindClearIcon(firstPswEdit, (ImageView) first.findViewById(R.id.image_del_psw));
        InputBinder.bindClearIcon(secondPswEdit, (ImageView) second.findViewById(R.id.image_del_psw));
        nextButton = findViewById(R.id.tv_next);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        findViewById(R.id.image_topbar_left).setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen; "next" checks the password and then submits.
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.tv_next:
                psw = StringUtils.getText(firstPswEdit);
                // The format check runs first, so a bad password reports its rules even when the
                // two entries differ.
                if (!StringUtils.isValidPsw(psw)) {
                    ToastUtils.showToast(getResources().getString(R.string.register_invalid_psw));
                } else if (!psw.equals(StringUtils.getText(secondPswEdit))) {
                    ToastUtils.showToast(getResources().getString(R.string.et_psw_not_same));
                } else {
                    // Keys and values pair up by position: phone to phone, code to capture, and
                    // password to the MD5 of psw. The path also serves as the request tag.
                    postWithProgress("account/register", new String[]{"phone", "code", "password"},
                            new String[]{phone, capture, Md5Utils.md5(psw)}, "account/register", this, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String result, String tag) {
        LoginHelper.saveUserInfo(result);
        // Account and typed password are saved under the login keys, ready for the next sign-in.
        SpUtils.putString("sp_login_account", phone);
        SpUtils.putString("sp_login_psw", psw);
        startActivity(new Intent(activity, ExamMainActivity.class));
        // The main screen is started before the login screens are closed.
        MyApplication.getInstance().finishLoginPages();
    }
}

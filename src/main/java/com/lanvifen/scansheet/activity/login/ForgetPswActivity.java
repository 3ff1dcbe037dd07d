/*
 * Drives the forgot password screen: a valid phone number gets a reset code, and the typed code is
 * checked on the server. The code button starts a 60 s countdown right away and disables itself; a
 * failed send cancels it and enables the button again. When the code checks out, the phone number
 * and code go to the reset password page, which opens on top. Server replies come back through
 * onSuccess and onFailure2, keyed by the api name passed with each request.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;

/**
 * @describe 忘记密码
 */
public class ForgetPswActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    private ImageView topBarBack;
    private EditText phoneEdit;
    private EditText captchaEdit;
    private ImageView clearPhoneView;
    private TextView captchaButton;
    private TextView nextButton;
    private String phoneNumber;
    private String captchaCode;
    /**
     * Built once in afterInit and restarted on each send; cancelled in onDestroy.
     */
    private ForgetPswCountDownTimer countDownTimer;

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_forget_psw;
    }

    @Override
    public void initData() {
        super.initData();
        topBarBack = findViewById(R.id.image_topbar_left);
        ((TextView) findViewById(R.id.tv_topbar_title)).setText(getResources().getString(R.string.top_title_forget_psw));
        phoneEdit = findViewById(R.id.et_phone);
        captchaEdit = findViewById(R.id.et_capture);
        clearPhoneView = findViewById(R.id.image_del_phone);
        captchaButton = findViewById(R.id.tv_capture);
        nextButton = findViewById(R.id.tv_next);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        topBarBack.setOnClickListener(this);
        captchaButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        InputBinder.bindChangeCallback(phoneEdit, clearPhoneView, new ForgetPswInputWatcher());
        InputBinder.bindChangeCallback(captchaEdit, null, new ForgetPswInputWatcher());
        InputBinder.bindClearClick(phoneEdit, clearPhoneView);
        InputBinder.bindFocusIcons(phoneEdit, clearPhoneView, (CheckBox) null);
        ButtonScaleUtils.setScaleOnTouch(nextButton);
    }

    @Override
    public void afterInit() {
        super.afterInit();
        // Always 60 s from a full start; no lockout is kept between visits.
        countDownTimer = new ForgetPswCountDownTimer(60000, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:  //返回前一个页面
                finish();
                break;
            case R.id.tv_capture:
                sendCaptcha();
                break;
            case R.id.tv_next:
                verifyCaptcha();
                break;
            default:
                break;
        }
    }

    /**
     * The lock starts before the reply, unlike waiting for success; onFailure2 undoes it if the
     * send fails.
     */
    private void sendCaptcha() {
        final String phoneNumber = phoneEdit.getText().toString().trim();
        if (!StringUtils.isValidPhone(phoneNumber)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_phone));
            return;
        }
        showLoading(getResources().getString(R.string.dialog_send_capture));
        // CountDownTimer.start on a running timer restarts it, but the button is disabled so a
        // second send cannot start before onFinish or a failure.
        countDownTimer.start();
        captchaButton.setEnabled(false);
        postWithProgress("account/sendcode", new String[]{"phone", "type"},
                new String[]{phoneNumber, "resetpass"}, "account/sendcode", this, true);
    }

    /**
     * Stores phone and code in fields so onSuccess can pass them to the reset page; checks phone,
     * then code, then network, toasting the first failure.
     */
    private void verifyCaptcha() {
        phoneNumber = StringUtils.getTrimmedText(phoneEdit);
        captchaCode = StringUtils.getTrimmedText(captchaEdit);
        if (!StringUtils.isValidPhone(phoneNumber)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_phone));
            return;
        }
        if (!StringUtils.isValidCaptcha(captchaCode)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_capture));
            return;
        }
        if (!NetworkUtils2.checkNetwork()) {
            ToastUtils.showToast(activity.getResources().getString(R.string.no_net_hint));
            return;
        }
        // The loading view is shown only after all checks pass.
        showLoading(getResources().getString(R.string.dialog_msg_wait));
        postWithProgress("account/verifycode", new String[]{"phone", "code", "type"},
                new String[]{phoneNumber, captchaCode, "resetpass"}, "account/verifycode", this,true);
    }

    @Override
    public void onSuccess(String result, String apiName) {
        switch (apiName) {
            case "account/sendcode":  //发送验证码
                ToastUtils.showToast(getResources().getString(R.string.dialog_send_capture_succ));
                break;
            // This page stays under the reset page, and no pageType extra is sent.
            case "account/verifycode":  //校验验证码后去重置密码
                final Intent settingIntent = new Intent(activity, ResetPswActivity.class);
                settingIntent.putExtra("phone", phoneNumber);
                settingIntent.putExtra("capture", captchaCode);
                startActivity(settingIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Only a failed send is handled; a failed code check gets nothing beyond what the base class
     * does.
     */
    @Override
    public void onFailure2(String result, String apiName, String msg) {
        switch (apiName) {
            case "account/sendcode":
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                captchaButton.setEnabled(true);
                // Sets the resend label onFinish would have set, since cancel stops onFinish from
                // running.
                captchaButton.setText(getResources().getString(R.string.tv_resend_capture));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shows seconds left on the code button each second and enables it when done.
     */
    class ForgetPswCountDownTimer extends CountDownTimer {

        public ForgetPswCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            captchaButton.setText(String.format("%ds后重试", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            captchaButton.setEnabled(true);
            captchaButton.setText(getResources().getString(R.string.tv_resend_capture));
        }
    }

    /**
     * Used for both fields; "next" is enabled only when phone and code are both non-empty.
     */
    class ForgetPswInputWatcher implements InputBinder.TextChangeCallback {


        @Override
        public void onChanged() {
            if (InputBinder.allNotEmpty(new TextView[]{phoneEdit, captchaEdit}))
                nextButton.setEnabled(true);
            else
                nextButton.setEnabled(false);
        }
    }


}

/*
 * Handles the first step of registration: the user enters a phone number, requests a verification
 * code and submits both. Sending a code starts a 60-second countdown that keeps the send button
 * disabled, and a failed send ends it early. A successful check passes the phone and code on to
 * SettingPwdActivity and closes this screen. Both requests report back through onSuccess and
 * onFailure2, which branch on the tag string given when posting.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.utils.KeyboardUtils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;

import org.json.JSONObject;

/**
 * 注册账号界面——输入手机号码和验证码
 */
public class RegisterActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    private View rootView;
    private ImageView topBarBackButton;
    private TextView titleView;

    private EditText phoneEdit;
    private ImageView phoneDeleteIcon;
    private EditText captureEdit;
    private TextView captureButton;
    private CheckBox monitorCheck;

    private TextView nextButton;

    /**
     * Created once in afterInit and restarted on each send; onDestroy cancels it so ticks stop
     * updating the views of a destroyed screen.
     */
    private CaptureTimer captureTimer;
    /**
     * Built on the first matching send failure and reused after that.
     */
    private CommonDialog registeredDialog;

    /**
     * Holds the values read at submit time, so the next screen gets exactly what was verified,
     * even if the fields change while the request runs.
     */
    private String phoneNumber;
    private String captureCode;

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void initData() {
        super.initData();
        rootView = findViewById(R.id.activity_register);
        topBarBackButton = findViewById(R.id.image_topbar_left);
        titleView = findViewById(R.id.tv_topbar_title);
        titleView.setText(getResources().getString(R.string.top_title_register));

        phoneEdit = findViewById(R.id.et_phone);
        phoneDeleteIcon = findViewById(R.id.image_del_phone);
        captureEdit = findViewById(R.id.et_capture);
        captureButton = findViewById(R.id.tv_capture);
        monitorCheck = findViewById(R.id.check_monitor);
        nextButton = findViewById(R.id.tv_next_register);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        rootView.setOnClickListener(this);
        topBarBackButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Both fields report changes to an InputWatcher, which controls the next button; the
        // capture field has no clear icon, so null is passed for it.
        InputBinder.bindChangeCallback(phoneEdit, phoneDeleteIcon, new InputWatcher());
        InputBinder.bindChangeCallback(captureEdit, null, new InputWatcher());
        InputBinder.bindClearClick(phoneEdit, phoneDeleteIcon);
        InputBinder.bindFocusIcons(phoneEdit, phoneDeleteIcon, null);
    }

    @Override
    public void afterInit() {
        super.afterInit();
        // Counts down 60 seconds in one-second ticks.
        captureTimer = new CaptureTimer(60*1000, 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register:
                KeyboardUtils.hideKeyboard(nextButton);
                break;

            case R.id.image_topbar_left:
                finish();
                break;

            case R.id.tv_capture:
                sendCaptureCode();
                break;

            case R.id.tv_next_register:
                submitVerifyCode();
                break;
        }
    }

    /**
     * 发送验证码
     */
    private void sendCaptureCode() {
        String phone = phoneEdit.getText().toString().trim();
        if(!StringUtils.isValidPhone(phone)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_phone));
            return;
        }
        if(!NetworkUtils2.checkNetwork()) {
            ToastUtils.showToast(className.getResources().getString(R.string.no_net_hint));
            return;
        }

        getLoadingDialog().showWithText(getResources().getString(R.string.dialog_send_capture));
        // The countdown starts and the button is disabled before the request is posted, so
        // repeated taps cannot send several codes while one is in flight; onFailure2 undoes both
        // if the send fails.
        captureTimer.start();
        captureButton.setEnabled(false);
        postWithProgressAndError("account/sendcode", new String[]{"phone", "type"}, new String[]{phone, "register"}, "account/sendcode", this, true, false);
    }

    /**
     * 提交验证码
     */
    private void submitVerifyCode() {
        // Checks run in the order phone, code, network, and the first one that fails shows its
        // toast and stops.
        phoneNumber = StringUtils.getText(phoneEdit);
        captureCode = StringUtils.getText(captureEdit);
        if(!StringUtils.isValidPhone(phoneNumber)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_phone));
            return;
        }
        if(!StringUtils.isValidCode(captureCode)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_capture));
            return;
        }
        if(!NetworkUtils2.checkNetwork()) {
            ToastUtils.showToast(className.getResources().getString(R.string.no_net_hint));
            return;
        }

        getLoadingDialog().showWithText("正在验证验证码...");
        postWithProgress("account/verifycode", new String[]{"phone", "code", "type"}, new String[]{phoneNumber, captureCode, "register"}, "account/verifycode", this, true);
    }

    @Override
    public void onSuccess(String result, String type) {
        switch (type) {
            case "account/sendcode":
                ToastUtils.showToast(getResources().getString(R.string.dialog_send_capture_succ));
                break;

            case "account/verifycode":
                // Finishing after starting the password screen means going back from there does
                // not return here.
                Intent intent = new Intent(className, SettingPwdActivity.class);
                intent.putExtra("phone", phoneNumber);
                intent.putExtra("capture", captureCode);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public void onFailure2(String result, String type, String message) {
        switch (type) {
            case "account/sendcode" :
                // A non-empty failure body is parsed for data.intend; the dialog offering to log
                // in is shown only when it equals 120027, and otherwise the server message is
                // toasted. Any parse error, including a body with no data object, is caught and
                // logged, so the reset below still runs.
                try {
                    if(!TextUtils.isEmpty(result)) {
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.optJSONObject("data");
                        String intend = data.optString("intend");
                        if(!TextUtils.isEmpty(intend) && TextUtils.equals("120027", intend)) {
                            showRegisteredDialog();
                        } else {
                            ToastUtils.showToast(message);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Whatever the cause, the countdown stops and the button is re-enabled with the
                // resend text, so the user can try again at once.
                if(captureTimer != null) {
                    captureTimer.cancel();
                }
                captureButton.setEnabled(true);
                captureButton.setText(getResources().getString(R.string.tv_resend_capture));
                break;

            case "account/verifycode" :
                break;
        }
    }

    private void showRegisteredDialog() {
        if(registeredDialog == null) {
            registeredDialog = new CommonDialog.Builder(className)
                    .setCancelable(true)
                    .setMessage(getResources().getString(R.string.has_registered))
                    .setConfirmText(getResources().getString(R.string.dialog_to_login))
                    .setCancelText(getResources().getString(R.string.dialog_cancel))
                    .build(new CommonDialog.ButtonListener() {
                        @Override
                        public void onCancel(View v, CommonDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirm(View v, CommonDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(className, LoginSelectActivity.class);
                            startActivity(intent);
                        }
                    });
        }
        if(registeredDialog != null) {
            registeredDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, so it does not leak the activity's
        // window.
        if(registeredDialog != null) {
            registeredDialog.dismiss();
        }
        if(captureTimer != null) {
            captureTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 验证码倒计时计时器
     */
    class CaptureTimer extends CountDownTimer {
        public CaptureTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            captureButton.setEnabled(true);
            captureButton.setText(getResources().getString(R.string.tv_resend_capture));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division gives the whole seconds left, e.g. 42,700 ms shows 42 followed by
            // the retry text.
            captureButton.setText(String.format("%ds后重试", millisUntilFinished / 1000));
        }
    }

    class InputWatcher implements InputBinder.TextChangeCallback {
        @Override
        public void onChanged() {
            // Next is enabled only while both the phone and code fields have text; their format is
            // checked only when next is tapped.
            if(InputBinder.allNotEmpty(new TextView[]{phoneEdit, captureEdit})) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    }
}

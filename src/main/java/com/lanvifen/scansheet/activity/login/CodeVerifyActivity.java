/*
 * Runs a phone or email code check for one of seven flows, picked by the int extra "target":
 * register (0), bind phone (1), code login (2), password reset (3 and 4), bind email (5) and
 * change email (6). The "get code" button sends the code request and the "next" button submits
 * field text plus code. Both replies come back through onSuccess or onFailure2, keyed by the api
 * name string passed with each request. A shared countdown timer locks the code button. For the
 * email targets its remaining time is saved on destroy and restored in afterInit, so reopening the
 * page keeps the lock.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.CheckBox;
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
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.DeviceInfo;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * @describe 发送验证码
 */
public class CodeVerifyActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    private TextView introText;
    private ImageView clearPhoneView;
    private EditText phoneEdit;
    private EditText captchaEdit;
    private TextView captchaButton;
    private TextView nextButton;
    /**
     * Made in afterInit and started after a successful send, or right away when a saved email
     * lockout is still running; onFinish may swap in a new instance.
     */
    private CodeVerifyCountDownTimer countDownTimer;
    private String phoneNumber;
    private String captchaCode;
    private String email;
    private ImageView phoneIcon;
    /**
     * Read from the "target" extra; -1 matches no case, so the button label and the send type stay
     * unset.
     */
    private int verifyTarget = -1;
    private CommonDialog dialog;
    /**
     * Digits plus ASCII letters; it becomes the set of allowed keys for the email code field in
     * targets 5 and 6.
     */
    private final String codeCharset = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Updated on every tick and reset to 0 in onFinish; saved on destroy as the email lockout
     * left.
     */
    private long remainingMillis;
    /**
     * Set true when any timer object is built, not when it starts, and false in onFinish.
     */
    private boolean timerRunning;

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_code_login;
    }

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        email = intent.getStringExtra("email");
    }

    @Override
    public void initData() {
        super.initData();
        // Read here rather than in onIntentReceived, because only the target drives the layout
        // choices below.
        verifyTarget = getIntent().getIntExtra("target", -1);
        initTopBar();
        phoneEdit = findViewById(R.id.et_phone);
        captchaEdit = findViewById(R.id.et_capture);
        clearPhoneView = findViewById(R.id.image_del_phone);
        captchaButton = findViewById(R.id.tv_capture);
        nextButton = findViewById(R.id.tv_next);
        // Only the button label changes for targets 0, 1, 2 and 4; 3 may lock the field, and 5 and
        // 6 turn the phone field into an email field.
        switch (verifyTarget) {
            case 0:
            case 4:
                nextButton.setText("下一步");
                break;
            case 1:
                nextButton.setText("绑定");
                break;
            case 2:
                nextButton.setText("登录");
                break;
            case 3:
                // A non-empty phone extra fills the field and disables it, so the code goes to
                // that number; with no extra the user types one.
                final String phone = getIntent().getStringExtra("phone");
                if (TextUtils.isEmpty(phone)) {
                    phoneEdit.setEnabled(true);
                    phoneEdit.setFocusable(true);
                    nextButton.setText("下一步");
                } else {
                    phoneEdit.setText(phone);
                    phoneEdit.setEnabled(false);
                    phoneEdit.setFocusable(false);
                    nextButton.setText("下一步");
                }
                break;
            // Fills in the address from the last successful bind send, saved in onSuccess, so a
            // reopened page shows the address the pending code went to.
            case 5:
                nextButton.setText("确认绑定");
                phoneEdit.setText(SpUtils.getString("sp_user_temp_email", ""));
                introText = findViewById(R.id.tv_introduction);
                introText.setVisibility(View.VISIBLE);
                captchaButton.setText(R.string.tv_obtain_capture);
                captchaEdit.setHint(getResources().getString(R.string.email_code));
                phoneEdit.setHint(getResources().getString(R.string.email_commonlyused));
                phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                phoneIcon = findViewById(R.id.iv_phone);
                phoneIcon.setImageResource(R.drawable.ic_et_email);
                // Replaces the email-type input type set just above with a key listener that
                // accepts only codeCharset.
                captchaEdit.setKeyListener(DigitsKeyListener.getInstance(codeCharset));
                break;
            // Same as target 5 but prefilled from the "email" extra, with no intro text.
            case 6:
                nextButton.setText("确认修改");
                phoneEdit.setText(email);
                captchaButton.setText(R.string.tv_obtain_capture);
                captchaEdit.setHint(getResources().getString(R.string.email_code));
                phoneEdit.setHint(getResources().getString(R.string.email_commonlyused));
                phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                phoneIcon = findViewById(R.id.iv_phone);
                phoneIcon.setImageResource(R.drawable.ic_et_email);
                captchaEdit.setKeyListener(DigitsKeyListener.getInstance(codeCharset));
                break;
        }
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.bg_white_color)
                .init();
    }


    private void initTopBar() {
        findViewById(R.id.image_topbar_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_topbar_title)).setText(getIntent().getStringExtra("title"));
    }

    @Override
    public void initListeners() {
        super.initListeners();
        captchaButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Each watcher reruns the enable check on "next" whenever either field changes.
        InputBinder.bindChangeCallback(phoneEdit, clearPhoneView, new CodeVerifyInputWatcher());
        InputBinder.bindChangeCallback(captchaEdit, null, new CodeVerifyInputWatcher());
        InputBinder.bindClearClick(phoneEdit, clearPhoneView);
        // The casts pick the CheckBox overload of bindFocusIcons; no checkbox exists on this page.
        InputBinder.bindFocusIcons(phoneEdit, clearPhoneView, (CheckBox) null);
        ButtonScaleUtils.setScaleOnTouch(nextButton);
    }

    @Override
    public void afterInit() {
        super.afterInit();
        //保存的剩余时间(电子邮箱验证码专用)
        if (5 == verifyTarget || 6 == verifyTarget) {
            // Time since the page was left, from the timestamp onDestroy saved; e.g. saved 40000
            // ms left and reopened 15000 ms later gives 15000 < 40000, so a 25000 ms timer starts
            // with the button disabled.
            final long userRestTime = System.currentTimeMillis() - SpUtils.getLong("sp_obtain_code_cur_time", 0);
            final long codeRestTime = SpUtils.getLong("sp_obtain_code_REST_time", 0);
            // A missing or expired record falls to the else branch; a zero saved remainder always
            // does, since elapsed time is not below 0.
            if (userRestTime < codeRestTime) {
                captchaButton.setEnabled(false);
                countDownTimer = new CodeVerifyCountDownTimer(codeRestTime - userRestTime, 1000);
                countDownTimer.start();
            } else {
                // Built but not started; onSuccess starts it once the send succeeds.
                countDownTimer = new CodeVerifyCountDownTimer(60000, 1000);
            }
        } else {
            //默认每次重新计时
            countDownTimer = new CodeVerifyCountDownTimer(60000, 1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:  //返回上一页
                finish();
                break;
            case R.id.tv_capture:
                sendCaptcha();
                break;
            case R.id.tv_next:
                submitVerification();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the server "type", and an intend code for targets 0 and 2 that showIntendDialog later
     * compares with the failure reply. The field is checked as email for targets 5 and 6 and as a
     * phone number otherwise.
     */
    private void sendCaptcha() {
        String type = "";
        String intend = "";
        switch (verifyTarget) {
            case 0:
                MobclickAgent.onEvent(this,"sy_2_11");
                type = "register";
                intend = "120027";
                break;
            case 1:
                MobclickAgent.onEvent(this,"syxs_2_71");
                type = "bindphone";
                break;
            case 2:
                MobclickAgent.onEvent(this,"sy_2_9");
                type = "codelogin";
                intend = "120011";
                break;
            case 3:
                type = "resetpass";
                break;
            case 4:
                MobclickAgent.onEvent(this,"sy_2_6");
                type = "resetpass";
                break;
            // Falls through into case 6, so target 5 logs its event and then shares type "1" with
            // target 6.
            case 5:
                MobclickAgent.onEvent(this,"syls_2_149");
            case 6:
                type = "1";
                break;
        }
        final String phone = phoneEdit.getText().toString().trim();
        if (5 == verifyTarget || 6 == verifyTarget) {
            if (!StringUtils.isValidEmail(phone)) {
                ToastUtils.showToast(getResources().getString(R.string.email_wrong_format));
                return;
            }
        } else {
            if (!StringUtils.isValidPhone(phone)) {
                ToastUtils.showToast(getResources().getString(R.string.register_invalid_phone));
                return;
            }
        }
        // The button is disabled before the reply; onFailure2 enables it again, and on success the
        // timer keeps it locked.
        showLoading(getResources().getString(R.string.dialog_send_capture));
        captchaButton.setEnabled(false);
        if (5 == verifyTarget || 6 == verifyTarget) {
            requestWithProgress("resource/sendemail", new String[]{"type", "email"},
                    new String[]{type, phone}, CodeVerifyActivity.this, true);
        } else {
            // The api name passed here matches the "account/sendcode" branch in onSuccess and
            // onFailure2.
            postWithProgressAndCodeError("account/sendcode", new String[]{"phone", "type"},
                    new String[]{phone, type}, "account/sendcode", this, true, false, intend);
        }
    }

    /**
     * phoneNumber holds the email for targets 5 and 6, and is kept in a field so onSuccess can
     * pass it on to the next page or back to the caller.
     */
    private void submitVerification() {
        phoneNumber = StringUtils.getTrimmedText(phoneEdit);
        captchaCode = StringUtils.getTrimmedText(captchaEdit);
        // Shown before validateInput, which only toasts on bad input.
        showLoading(getResources().getString(R.string.dialog_msg_wait));
        switch (verifyTarget) {
            case 0:
                MobclickAgent.onEvent(this,"sy_2_12");
                // validateInput returns true on bad input, so true stops here before any request
                // is sent.
                if (validateInput(phoneNumber, captchaCode)) return;
                postWithProgress("account/verifycode", new String[]{"phone", "code", "type"},
                        new String[]{phoneNumber, captchaCode, "register"}, "register", this, true);
                break;
            case 1:
                MobclickAgent.onEvent(this,"syxs_2_72");
                if (validateInput(phoneNumber, captchaCode)) return;
                postWithProgress("account/bindphone", new String[]{"phone", "code"},
                        new String[]{phoneNumber, captchaCode}, "account/bindphone", this, true);
                break;
            case 2:
                MobclickAgent.onEvent(this,"sy_2_10");
                if (validateInput(phoneNumber, captchaCode)) return;
                postWithProgress("account/codelogin", new String[]{"phone", "code", "ip"},
                        new String[]{phoneNumber, captchaCode, DeviceInfo.getIpAddress()}, "account/codelogin", this, true);
                break;
            case 3:
            case 4:
                if (validateInput(phoneNumber, captchaCode)) return;
                if (4 == verifyTarget) {
                    MobclickAgent.onEvent(this,"sy_2_7");
                }
                postWithProgress("account/verifycode", new String[]{"phone", "code", "type"},
                        new String[]{phoneNumber, captchaCode, "resetpass"}, "resetpass", this, true);
                break;
            // Targets 5 and 6 skip validateInput and post the field text straight to the email
            // update endpoint, whose URL is also the api name onSuccess matches.
            case 5:
                MobclickAgent.onEvent(this,"syls_2_150");
                requestWithProgress("https://capi.app.example/he/teacher/account/doupdateemail", new String[]{"email", "emailcode"},
                        new String[]{phoneNumber, captchaCode}, CodeVerifyActivity.this, true);
                break;
            case 6:
                requestWithProgress("https://capi.app.example/he/teacher/account/doupdateemail", new String[]{"email", "emailcode"},
                        new String[]{phoneNumber, captchaCode}, CodeVerifyActivity.this, true);
                break;
        }
    }


    /**
     * Checks phone format, then code format, then the network, and toasts the first failure; true
     * means reject.
     */
    private boolean validateInput(String phoneNumber, String captchaCode) {
        if (!StringUtils.isValidPhone(phoneNumber)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_phone));
            return true;
        }
        if (!StringUtils.isValidCaptcha(captchaCode)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_capture));
            return true;
        }
        if (!NetworkUtils2.checkNetwork()) {
            ToastUtils.showToast(activity.getResources().getString(R.string.no_net_hint));
            return true;
        }
        return false;
    }


    /**
     * Matches the api name given with each request, not the endpoint: "register" and "resetpass"
     * are names used for account/verifycode.
     */
    @Override
    public void onSuccess(String result, String apiName) {
        switch (apiName) {
            case "account/sendcode":  //发送验证码
                // Phone sends start the lock only after the server accepts; the button stays
                // disabled from sendCaptcha, and onFinish enables it.
                countDownTimer.start();
                ToastUtils.showToast(getResources().getString(R.string.dialog_send_capture_succ));
                break;
            case "register":  //注册获取验证码
                final Intent settingIntent = new Intent(activity, SettingPwdActivity.class);
                settingIntent.putExtra("phone", phoneNumber);
                settingIntent.putExtra("capture", captchaCode);
                startActivity(settingIntent);
                finish();
                break;
            case "account/codelogin": //通过验证码登录/注册
                LoginHelper.saveUserInfo(result);
                MyApplication.getInstance().onUserLogin();
                enterExamMain();
                break;
            // pageType is 0 for target 4 and 1 for target 3; this page stays open under the reset
            // page.
            case "resetpass"://忘记密码获取验证码
                final Intent resetIntent = new Intent(this, ResetPswActivity.class);
                resetIntent.putExtra("phone", phoneNumber);
                resetIntent.putExtra("capture", captchaCode);
                // Any other target that reaches this branch gets pageType 1.
                if (verifyTarget == 4) {
                    resetIntent.putExtra("pageType", 0);
                } else {
                    resetIntent.putExtra("pageType", 1);
                }
                startActivity(resetIntent);
                break;
            case "account/bindphone": //绑定手机
                final Intent intent = new Intent();
                intent.putExtra("phone", phoneNumber);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Target 5 remembers the address for initData to refill on return; target 6 clears it.
            case "resource/sendemail": //绑定邮箱 传通标识为1
                countDownTimer.start();
                ToastUtils.showToast(getResources().getString(R.string.email_send_code));
                if (5 == verifyTarget) {
                    SpUtils.putString("sp_user_temp_email", phoneEdit.getText().toString());
                } else {
                    SpUtils.putString("sp_user_temp_email", "");
                }
                break;
            // The "email" extra tells an update from a first bind: empty means bind. Result code
            // 1, not RESULT_OK, returns the new address to the caller.
            case "https://capi.app.example/he/teacher/account/doupdateemail": //绑定/修改邮箱
                if (TextUtils.isEmpty(email)) {
                    ToastUtils.showToast(getResources().getString(R.string.email_bind_success));
                } else {
                    ToastUtils.showToast(getResources().getString(R.string.email_update_success));
                }
                // The verified address is stored as the user's email before returning.
                SpUtils.putString("sp_user_email", phoneNumber);
                Intent intent1 = new Intent();
                intent1.putExtra("email", phoneNumber);
                setResult(1, intent1);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the exam home page, then asks the application to close the login pages.
     */
    private void enterExamMain() {
        startActivity(new Intent(activity, ExamMainActivity.class));
        MyApplication.getInstance().finishLoginPages();
    }

    /**
     * Maps the api name to an index; only the two send requests (0, 1) reset the timer and button,
     * bind phone (5) just toasts, and verify or login failures get no handling here.
     */
    @Override
    public void onFailure2(String result, String apiName, String msg) {
        int index = -1;
        switch (apiName) {
            case "resource/sendemail":
                index = 0;
                break;
            case "account/sendcode":
                index = 1;
                break;
            case "register":
                index = 3;
                break;
            case "account/codelogin":
                index = 2;
                break;
            case "account/bindphone":
                index = 5;
                break;
            case "resetpass":
                index = 4;
                break;
            default:
                break;
        }
        // Indexes 2, 3 and 4 fall to default and do nothing.
        switch (index) {
            case 0:
            case 1:
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                this.captchaButton.setEnabled(true);
                // Passes verifyTarget, not the index above, so the reply is handled by flow: e.g.
                // a failed send in target 2 leads to the dialog check.
                handleResult(verifyTarget, result, msg);
                break;
            case 5:
                ToastUtils.showToast(msg);
                break;
            default:
                break;
        }
    }

    /**
     * index is the page target; 0, 2 and 4 may prompt with a dialog, 1 and 3 toast the server
     * message, and 5, 6 or -1 show nothing more.
     */
    private void handleResult(int index, String result, String msg) {
        switch (index) {
            case 0:
            case 2:
            case 4:
                showIntendDialog(index, result, msg);
                break;
            case 1:
            case 3:
                ToastUtils.showToast(msg);
                break;
        }
    }

    /**
     * Shows a jump dialog only when the reply carries an intend code matching the target; anything
     * else shows msg. An empty result returns with no message. The dialog is built on the first
     * call only; later calls reuse it with its first texts and captured index.
     */
    private void showIntendDialog(final int index, final String result, final String msg) {
        try {
            if (TextUtils.isEmpty(result)) {
                return;
            }
            // A reply with no "data" object makes optJSONObject return null, and the exception is
            // caught below, which toasts msg.
            final String intend = new JSONObject(result).optJSONObject("data").optString("intend");
            if (TextUtils.isEmpty(intend)) {
                ToastUtils.showToast(msg);
                return;
            }
            final String leftText = "取消";
            String rightText = "去注册";
            String content = "";
            // The codes checked here are the same intend values sendCaptcha sends for targets 2
            // and 0; target 4 checks the same code as target 2.
            if (2 == index && TextUtils.equals("120011", intend)) {
                rightText = "去注册";
                content = "手机号未进行注册，注册后才能登录使用哦";
            } else if (0 == index && TextUtils.equals("120027", intend)) {
                rightText = "去登录";
                content = "该手机号已注册，可直接登录";
            } else if (4 == index && TextUtils.equals("120011", intend)) {
                rightText = "去注册";
                content = "该手机号未注册过，您可直接注册使用";
            } else {
                ToastUtils.showToast(msg);
                return;
            }
            // The listener reads the dialog field, not its argument, so both buttons dismiss the
            // instance kept here.
            if (dialog == null) {
                dialog = new CommonDialog.Builder(activity)
                        .setLeftText(leftText)
                        .setRightText(rightText)
                        .setMessage(content)
                        .build(new CommonDialog.ButtonListener() {
                            @Override
                            public void onLeftClick(View view, CommonDialog dialog) {
                                if (CodeVerifyActivity.this.dialog != null) {
                                    CodeVerifyActivity.this.dialog.dismiss();
                                }
                            }

                            @Override
                            public void onRightClick(View view, CommonDialog dialog) {
                                if (CodeVerifyActivity.this.dialog != null) {
                                    CodeVerifyActivity.this.dialog.dismiss();
                                }
                                // From login or reset, a new instance of this page opens in
                                // register mode on top; from register, the login select page is
                                // brought to the front and this page closes.
                                if (2 == index || 4 == index) {
                                    Intent intent = new Intent(activity, CodeVerifyActivity.class);
                                    intent.putExtra("target", 0);
                                    intent.putExtra("title", "新用户注册");
                                    startActivity(intent);
                                } else if (index == 0) {
                                    Intent intent = new Intent(activity, LoginSelectActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
            }
            dialog.show();
        } catch (Exception e) {
            // Any parse failure still tells the user the server message.
            e.printStackTrace();
            ToastUtils.showToast(msg);
        }
    }

    /**
     * Any child page finishing with RESULT_OK (e.g. the reset page) closes this one too and passes
     * RESULT_OK up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RESULT_OK == resultCode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * For email targets the lockout is saved before the timer is cancelled, since cancel stops
     * ticks and remainingMillis would no longer change.
     */
    @Override
    protected void onDestroy() {
        if (5 == verifyTarget || 6 == verifyTarget) {
            // The timestamp is written only while a timer object is live; the remaining time is
            // written even when 0, which makes the next afterInit build a fresh 60 s timer.
            if (timerRunning) {
                //离开前最后一刻时间
                SpUtils.putLong("sp_obtain_code_cur_time", System.currentTimeMillis());
            }
            //保存的剩余时间
            SpUtils.putLong("sp_obtain_code_REST_time", remainingMillis);
        }
        // Cancelled so no tick touches the button after destroy.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * Inner class so ticks can write remainingMillis and the button text of the page; it locks the
     * code button for its length and shows seconds left.
     */
    class CodeVerifyCountDownTimer extends CountDownTimer {

        private long totalMillis;

        public CodeVerifyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Set at construction, so a built but unstarted timer also counts as running for
            // onDestroy.
            timerRunning = true;
            totalMillis = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Kept so onDestroy can save the lockout left; e.g. a tick at 42300 ms shows "42s" and
            // stores 42300.
            remainingMillis = millisUntilFinished;
            captchaButton.setText(String.format("%ds后重试", millisUntilFinished / 1000));
        }

        /**
         * A resumed timer shorter than 60 s is swapped for a fresh full-length one, so the next
         * send locks for a full minute.
         */
        @Override
        public void onFinish() {
            //倒计时结束后,如果剩余时间小于1分钟,倒计时复位1分钟计时,要写初始化代码
            if (totalMillis < 60000) {
                // The new timer's constructor sets timerRunning true, so the reset on the next
                // line must come after it.
                countDownTimer = new CodeVerifyCountDownTimer(60000, 1000);
            }
            // Clears the running state and remaining time so onDestroy saves no lockout.
            timerRunning = false;
            remainingMillis = 0;
            captchaButton.setEnabled(true);
            // Email targets get the "obtain again" label and phone targets the "resend" label.
            if (5 == verifyTarget || 6 == verifyTarget)
                captchaButton.setText(R.string.tv_reobtain_capture);
            else
                captchaButton.setText(R.string.tv_resend_capture);
        }
    }

    /**
     * Shared by both fields; "next" is enabled only when phone and code are both non-empty.
     */
    class CodeVerifyInputWatcher implements InputBinder.TextChangeCallback {


        @Override
        public void onChanged() {
            if (InputBinder.allNotEmpty(new TextView[]{phoneEdit, captchaEdit}))
                nextButton.setEnabled(true);
            else
                nextButton.setEnabled(false);
        }
    }


}

/*
 * Lets the user set a new password, and serves both the recover-password and the change-password
 * screens, with the title chosen by the pageType extra. The phone number and verification code
 * arrive through the launching Intent. The two password fields are wired to InputBinder helpers,
 * and the next button is enabled only while both fields hold text. Submitting validates the input
 * locally, then posts the MD5 hash together with the phone and code. onSuccess then either logs a
 * signed-in user out or sends the user back to login selection.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 注释：找回密码和修改密码两个界面，逻辑一样
 */
public class ResetPswActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    /**
     * Read from the "pageType" extra. The value 0 shows the recover-password title; any other
     * value, including the -1 default when the extra is absent, shows the change-password title.
     */
    private int pageType;

    private TextView titleText;
    private ImageView imageTopbarLeft;

    private EditText firstPswEdit;
    private ImageView firstDelPswImage;
    private CheckBox firstMonitorCheck;

    private EditText secondPswEdit;
    private ImageView secondDelPswImage;
    private CheckBox secondMonitorCheck;

    /**
     * phone and capture are sent unchanged as the "phone" and "code" parameters of the reset
     * request. Each is null if the launcher did not supply that extra.
     */
    private String phone;
    private String capture;

    private TextView nextButton;

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        pageType = intent.getIntExtra("pageType", -1);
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
        imageTopbarLeft = findViewById(R.id.image_topbar_left);

        titleText = findViewById(R.id.tv_topbar_title);
        if (pageType == 0){
            titleText.setText("找回密码");
        } else {
            titleText.setText("修改密码");
        }

        // Both password rows come from the same included layout, so each inner view is looked up
        // inside its own include root. Calling findViewById on the activity would return the first
        // row's views for both rows.
        View pswLayout = findViewById(R.id.include_psw_first);
        firstPswEdit = pswLayout.findViewById(R.id.et_psw);
        firstDelPswImage = pswLayout.findViewById(R.id.image_del_psw);
        firstMonitorCheck = pswLayout.findViewById(R.id.check_monitor);

        View pswSecondLayout = findViewById(R.id.include_psw_second);
        secondPswEdit = pswSecondLayout.findViewById(R.id.et_psw);
        secondPswEdit.setHint(getResources().getString(R.string.et_reset_psw_second));
        secondDelPswImage = pswSecondLayout.findViewById(R.id.image_del_psw);
        secondMonitorCheck = pswSecondLayout.findViewById(R.id.check_monitor);

        nextButton = findViewById(R.id.tv_next);

        // The first field's hint uses the same string that submitReset shows as the
        // invalid-password toast.
        firstPswEdit.setHint(R.string.register_invalid_psw);
        secondPswEdit.setHint("请再次输入密码");
        // Both fields start masked.
        firstPswEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        secondPswEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    public void initListeners() {
        super.initListeners();

        imageTopbarLeft.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Each field gets its own PswChangeCallback, but every callback checks both fields
        // together, so editing either one re-evaluates the next button.
        InputBinder.bindChangeCallback(firstPswEdit, firstDelPswImage, new PswChangeCallback());
        InputBinder.bindChangeCallback(secondPswEdit, secondDelPswImage, new PswChangeCallback());
        InputBinder.bindClearClick(firstPswEdit, firstDelPswImage);
        InputBinder.bindClearClick(secondPswEdit, secondDelPswImage);
        InputBinder.bindFocusIcons(firstPswEdit, firstDelPswImage, firstMonitorCheck);
        InputBinder.bindFocusIcons(secondPswEdit, secondDelPswImage, secondMonitorCheck);
        InputBinder.bindPasswordToggle(firstPswEdit, firstMonitorCheck);
        InputBinder.bindPasswordToggle(secondPswEdit, secondMonitorCheck);

        ButtonScaleUtils.setScaleOnTouch(nextButton);
    }

    @Override
    public void afterInit() {
        super.afterInit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.tv_next:
                submitReset();
                break;
            default:
                break;
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure with a toast: validity
     * according to StringUtils.isValidPsw, then equality with the confirmation, then connectivity.
     * The request is posted only after all three pass.
     */
    private void submitReset() {
        // This analytics event is logged on every tap, before any validation.
        MobclickAgent.onEvent(ResetPswActivity.this, "sy_2_8");
        String psw = StringUtils.getText(firstPswEdit);
        String confirmPsw = StringUtils.getText(secondPswEdit);
        if (!StringUtils.isValidPsw(psw)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_psw));
            return;
        }

        if (!psw.equals(confirmPsw)){
            ToastUtils.showToast(getResources().getString(R.string.et_psw_not_same));
            return;
        }

        if (!NetworkUtils2.checkNetwork()) {
            ToastUtils.showToast(activity.getResources().getString(R.string.no_net_hint));
            return;
        }
        // Only the MD5 digest of the password is sent. The tag equals the endpoint path, and
        // onSuccess and onFailure2 switch on it.
        postData("account/resetPassword", new String[]{"phone", "code", "password"},
                new String[]{phone, capture, Md5Utils.md5(psw)}, "account/resetPassword", this);
    }

    @Override
    public void onSuccess(String result, String tag) {
        switch (tag) {
            case "account/resetPassword":
                // The stored "sp_is_logined" flag separates the two flows. A signed-in user has
                // changed the password, so the saved password is blanked and LoginHelper.logout
                // runs. Otherwise the account cache is cleared, the app is marked logged out, and
                // LoginSelectActivity starts before this screen finishes.
                if (SpUtils.getBoolean2("sp_is_logined", false)) {
                    ToastUtils.showToast("密码修改成功，请重新登录");
                    SpUtils.putString("sp_login_psw", "");
                    LoginHelper.logout(this);
                } else {
                    ToastUtils.showToast(getResources().getString(R.string.reset_psw_succ));
                    LoginHelper.clearAccountCache();
                    MobclickAgent.onEvent(activity, "sy_1_69");
                    MyApplication.getInstance().setLoggedIn(false);
                    startActivity(new Intent(activity, LoginSelectActivity.class));
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure2(String result, String tag, String errorcode) {
        // A failed reset has no handling here, so the screen stays open and the user can submit
        // again.
        switch (tag) {
            case "account/resetPassword":
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Recomputes the enabled state from scratch on each change, so the button is enabled exactly
     * when InputBinder.allNotEmpty reports both fields filled. Whether the two passwords match is
     * checked only on submit.
     */
    class PswChangeCallback implements InputBinder.TextChangeCallback {
        @Override
        public void onChanged() {
            if (InputBinder.allNotEmpty(new TextView[]{firstPswEdit, secondPswEdit})) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    }
}

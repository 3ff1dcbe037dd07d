/*
 * A password login screen that reads an account and password, posts them to "account/login" and,
 * once the server answers, stores the session before opening ExamMainActivity. initData looks up
 * the views, and initListeners wires the clicks and the InputBinder helpers. afterInit, which
 * onRestart also calls, fills both fields from the values SpUtils saved at the last successful
 * login. The request passes this screen as listener with the action string as its tag, so
 * onSuccess uses that tag to pick its branch. Register, forgot password and code login all open
 * CodeVerifyActivity, told apart by the "target" extra (0, 4 and 2).
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.helper.InputBinder;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.DeviceInfo;
import com.lanvifen.scansheet.utils.KeyboardUtils;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.PswRecoverDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面，包含密码登录、注册、找回密码、获取验证码登录等功能
 */
public class LoginSelectActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {

    /**
     * Used twice in each request: as the path posted to and as the tag handed back to onSuccess,
     * where the switch matches it.
     */
    private static final String ACTION_LOGIN_ACCOUNT = "account/login";

    private ImageView delPhoneImage, delPswImage;
    private TextView loginButton, gotoRegisterText, forgetPswText;
    private EditText phoneEdit, pswEdit;
    private CheckBox monitorCheck;
    private View loginLayout;

    private PswRecoverDialog loginDialog;

    /**
     * Points at this instance; used as the Context when building intents and reading resources.
     */
    private LoginSelectActivity selfActivity = this;

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
    }

    @Override
    public void initData() {
        super.initData();
        loginLayout = findViewById(R.id.layout_login);
        gotoRegisterText = (TextView) findViewById(R.id.tv_goto_register);
        forgetPswText = (TextView) findViewById(R.id.tv_forget_psw);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        pswEdit = (EditText) findViewById(R.id.et_psw);
        delPhoneImage = (ImageView) findViewById(R.id.image_del_phone);
        delPswImage = (ImageView) findViewById(R.id.image_del_psw);
        monitorCheck = (CheckBox) findViewById(R.id.check_monitor);
        loginButton = (TextView) findViewById(R.id.tv_login);
        ImmersionBar.with(this)
                .statusBarDarkFont(true) // 状态栏图标/文字：黑色
                .init();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        loginLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        gotoRegisterText.setOnClickListener(this);
        forgetPswText.setOnClickListener(this);

        // 绑定输入绑定器，会自动处理删除按钮、焦点变化、密码显示切换等功能
        InputBinder.bindClearIcon(phoneEdit, delPhoneImage);
        InputBinder.bindClearIcon(pswEdit, delPswImage);
        InputBinder.bindClearClick(phoneEdit, delPhoneImage);
        InputBinder.bindClearClick(pswEdit, delPswImage);
        InputBinder.bindFocusIcons(phoneEdit, delPhoneImage, null);
        InputBinder.bindFocusIcons(pswEdit, delPswImage, monitorCheck);
        InputBinder.bindPasswordToggle(pswEdit, monitorCheck);

        // Disabled up front; from here on its state is left to the bindEnableButton call on
        // phoneEdit and pswEdit below.
        loginButton.setEnabled(false);
        ButtonScaleUtils.setScaleOnTouch(loginButton);
        InputBinder.bindEnableButton(loginButton, new TextView[]{phoneEdit, pswEdit});
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from another screen re-runs afterInit, so the stored account and password
        // replace whatever is in the fields.
        afterInit();
    }

    @Override
    public void afterInit() {
        super.afterInit();
        // Both keys are written only by the background task in onSuccess; before any successful
        // login the empty-string defaults leave the fields blank.
        String phone = SpUtils.getString2("sp_login_account", "");// 登录账号
        String psw = SpUtils.getString2("sp_login_psw", "");
        phoneEdit.setText(phone);
        pswEdit.setText(psw);
        // Hidden after setText so the screen shows no clear icons and no password toggle, whatever
        // text was restored.
        delPhoneImage.setVisibility(View.GONE);
        delPswImage.setVisibility(View.GONE);
        monitorCheck.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 注册
            case R.id.tv_goto_register:
                MobclickAgent.onEvent(this, "sy_2_2");//友盟统计：注册按钮
                gotoRegister();
                break;

            // 忘记密码
            case R.id.tv_forget_psw:
                MobclickAgent.onEvent(this, "sy_2_3");
                showForgetPswDialog();
                break;

            // 登录按钮
            case R.id.tv_login:
                MobclickAgent.onEvent(this, "sy_2_1");//友盟统计：登录按钮
                attemptLogin(phoneEdit, pswEdit);
                break;

            // 点击登录界面根布局，收起键盘
            case R.id.layout_login:
                // forgetPswText is only the view handed to the helper; any tap on the root layout
                // hides the keyboard.
                KeyboardUtils.hideKeyboard(forgetPswText);
                break;
        }
    }

    /**
     * 弹出忘记密码弹窗
     */
    private void showForgetPswDialog() {
        // Built once on first use and reused; its two callbacks lead either to the find-password
        // screen or to code login.
        if (loginDialog == null) {
            loginDialog = new PswRecoverDialog(this, new PswRecoverDialog.PswRecoverListener() {
                @Override
                public void onFindPsw() {
                    MobclickAgent.onEvent(LoginSelectActivity.this, "sy_2_4");//忘记密码 --> 找回密码·
                    gotoFindPsw();
                }

                @Override
                public void onCodeLogin() {
                    // 友盟统计：忘记密码 --> 验证码登录
                    MobclickAgent.onEvent(LoginSelectActivity.this, "sy_2_5");
                    gotoCodeLogin();
                }
            });
        }
        loginDialog.show();
    }

    /**
     * 跳转到验证码登录页面
     */
    private void gotoCodeLogin() {
        Intent intent = new Intent(selfActivity, CodeVerifyActivity.class);
        // The target value picks the mode of CodeVerifyActivity: 2 here for code login, 0 in
        // gotoRegister, 4 in gotoFindPsw.
        intent.putExtra("target", 2);
        intent.putExtra("title", "验证码登录");
        startActivity(intent);
    }

    /**
     * 完成密码登录: 检查输入参数，调用接口请求登录结果
     *
     * @param phoneEdit 输入框1
     * @param pswEdit   输入框2（密码）
     */
    private void attemptLogin(EditText phoneEdit, EditText pswEdit) {
        // Checks run in a fixed order (empty account, empty password, password format, network).
        // The first one that fails shows its toast and returns, so no request is sent.
        final String phone = StringUtils.getTrimmedText(phoneEdit);
        final String psw = StringUtils.getTrimmedText(pswEdit);

        // 空账号校验
        if (StringUtils.isEmpty(phone)) {
            ToastUtils.showToast(getResources().getString(R.string.login_empty_account));
            return;
        }
        // 空密码校验
        if (StringUtils.isEmpty(psw)) {
            ToastUtils.showToast(getResources().getString(R.string.login_empty_psw));
            return;
        }
        // 密码有效性检查
        if (!StringUtils.isValidPassword(psw)) {
            ToastUtils.showToast(getResources().getString(R.string.register_invalid_psw));
            return;
        }

        if (!NetworkUtils2.checkNetwork()) {
            ToastUtils.showToast(selfActivity.getResources().getString(R.string.no_net_hint));
            return;
        }

        // 请求登录接口
        showLoading2(getResources().getString(R.string.dialog_msg_login));
        // The key and value arrays are parallel, so the i-th key is sent with the i-th value and
        // both must keep the same order. The password goes out as the MD5 of the trimmed input,
        // and the action is repeated as the callback tag.
        postWithProgress(ACTION_LOGIN_ACCOUNT, new String[]{
                "deviceToken",
                "driverType",
                "osv",
                "ip",
                "username",
                "password"
        }, new String[]{
                DeviceInfo.getDeviceToken(selfActivity),
                DeviceInfo.getDriverType(),
                DeviceInfo.getOsVersion(),
                DeviceInfo.getIp(),
                phone,
                Md5Utils.md5(psw)
        }, ACTION_LOGIN_ACCOUNT, this, true);
    }


    /**
     * 跳转到注册页面
     */
    private void gotoRegister() {
        Intent intent = new Intent(selfActivity, CodeVerifyActivity.class);
        intent.putExtra("target", 0);
        intent.putExtra("title", "新用户注册");
        startActivity(intent);
    }

    private void gotoFindPsw() {
        Intent intent = new Intent(selfActivity, CodeVerifyActivity.class);
        intent.putExtra("target", 4);
        intent.putExtra("title", "找回密码");
        startActivity(intent);
    }

    @Override
    public void onSuccess(final String json, String action) {
        // Final so the background Runnable below can capture them.
        final String account;
        final String psw;

        switch (action) {
            // 登录
            case ACTION_LOGIN_ACCOUNT:
                // A body that does not parse as a JSON object is reported as a network failure,
                // and nothing is stored.
                if (!isValidJson(json)) {
                    ToastUtils.showToast("网络连接失败，请检查网络设置");
                    return;
                }

                // Read again from the fields when the response arrives, not taken from the
                // request, so these are the values that get saved.
                account = StringUtils.getTrimmedText(phoneEdit);
                psw = StringUtils.getTrimmedText(pswEdit);
                // Counted only when isValidAccount accepts the account. An address containing "@"
                // logs the email event; any other account logs the phone event.
                if (StringUtils.isValidAccount(account)) {
                    if (account.contains("@")) {
                        MobclickAgent.onEvent(selfActivity, "sy_1_2");    //登录统计：登录邮箱
                    } else {
                        MobclickAgent.onEvent(selfActivity, "sy_1_1");    //登录统计：登录手机
                    }
                }

                // 在子线程保存登录信息后跳转
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        SpUtils.putString("sp_login_account", account);// 保存账号
                        // The trimmed password is stored as typed. afterInit and
                        // PerfectInfoStudentActivity.reLogin read it back from this key.
                        SpUtils.putString("sp_login_psw", psw);// 保存输入的登陆密码
                        // 0 records a password login.
                        SpUtils.putInt("sp_user_login_type", 0);
                        LoginHelper.saveUserInfo(json);// 保存用户信息等
                        MyApplication.getInstance().onUserLogin();
                        gotoExamMain();
                    }
                });

                break;
        }

    }

    // 验证是否为json
    private boolean isValidJson(String json) {
        // Returns true only when the text parses as a JSON object; a JSON array or malformed text
        // returns false.
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    private void showLoading2(String msg) {
        showLoading(msg);
    }

    private void gotoExamMain() {
        startActivity(new Intent(selfActivity, ExamMainActivity.class));
        // Finishing removes the login screen, so Back from the exam screen does not return here.
        finish();
    }

    @Override
    public void onFailure2(String json, String action, String errCode) {
    }

    @Override
    public int getDefaultLayoutId() {
        // The layout that holds every view id looked up in initData.
        return R.layout.activity_login;
    }
}

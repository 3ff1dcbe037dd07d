/*
 * Runs account cancellation as a two-phase screen. At first a role-specific tip is shown, and the
 * action button is enabled only while the privacy checkbox is checked. Pressing the button posts
 * to /account/logoff, and this activity receives the outcome as its own RequestCallback. On
 * success, the tip and privacy row are hidden, a success panel appears, and the button reads 确定.
 * After that, leaving the screen or pressing the button runs LoginHelper.logout instead of simply
 * closing.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.net.RequestCallback;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.gyf.immersionbar.ImmersionBar;

public class LogoutActivity extends BaseNetActivity implements View.OnClickListener, RequestCallback {


    private TextView logoutBtn;
    /**
     * The visibility of this view doubles as the screen's state: GONE means the logoff request has
     * already succeeded.
     */
    private TextView logoutTipTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);
        setupStatusBar();
        setupViews();
    }

    private void setupViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        logoutBtn = findViewById(R.id.tv_logout);
        logoutBtn.setOnClickListener(this);
        logoutTipTv = findViewById(R.id.tv_logout_txt);
        // Students and all other users see different cancellation tips.
        if (UserIdentityHelper.isStudent()) {
            logoutTipTv.setText(getResources().getString(R.string.str_stu_logout));
        } else {
            logoutTipTv.setText(getResources().getString(R.string.str_tea_logout));
        }
        CheckBox privacyCheck = findViewById(R.id.checkbox_pri);
        privacyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button is enabled only while the checkbox is ticked, and unticking disables
                // it again.
                logoutBtn.setEnabled(isChecked);
            }
        });
    }

    private void setupStatusBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.bg_white_color)
                .init();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // Before success, the back icon only closes the page. After success, it runs the
                // logout flow.
                if (logoutTipTv.getVisibility() == View.GONE) {
                    LoginHelper.logout(activity);
                } else {
                    finish();
                }
                break;
            case R.id.tv_logout:
                // On the first phase, the button sends the logoff request. Once the request has
                // succeeded, the same button confirms and logs out.
                if (logoutTipTv.getVisibility() == View.GONE) {
                    LoginHelper.logout(activity);
                } else {
                    requestLogoff();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This follows the same rule as the back icon, applied after the default back handling.
        if (logoutTipTv.getVisibility() == View.GONE) {
            LoginHelper.logout(activity);
        } else {
            finish();
        }
    }

    /**
     * 退出登录
     */
    private void requestLogoff() {
        // The request has no parameters, and its result comes back to onRequestSuccess or
        // onRequestError on this activity.
        postWithProgressAndError("/account/logoff", null, null,
                "/account/logoff", this, false, false);
    }

    @Override
    public void onRequestSuccess(String path, String result) {
        // Any success switches the screen, whatever path or body is returned.
        showLogoutSuccess();
    }

    private void showLogoutSuccess() {
        // Hiding the tip is what switches the back and button handlers to their logout branch.
        logoutTipTv.setVisibility(View.GONE);
        findViewById(R.id.ll_bottom_privacy).setVisibility(View.GONE);
        findViewById(R.id.ll_logout_suc).setVisibility(View.VISIBLE);
        logoutBtn.setText("确定");
    }

    @Override
    public void onRequestError(String path, String code, String msg) {
        // The server message is shown as a toast. The screen stays in its first phase, so the user
        // can press again.
        ToastUtils.showToast(msg);
    }
}

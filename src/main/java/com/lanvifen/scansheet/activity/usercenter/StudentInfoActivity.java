/*
 * Shows the student's profile: name, phone, school, class and teacher. It also offers phone
 * binding, password change through phone verification, and an eye-protection switch. Profile
 * fields are first shown from values saved in SpUtils. Fetching "account/getuserinfo" then stores
 * fresh values back and redraws through showUserInfo. isPhoneBound starts from the saved phone and
 * controls both phone flows: binding is offered only while unbound, and password change only once
 * bound. The eye-protection switch applies the filter and persists its state under
 * "sp_eye_protect_open", so reopening the screen restores the switch.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.login.CodeVerifyActivity;
import com.lanvifen.scansheet.entity.UserInfoEntity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.EyeProtectionViewUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

public class StudentInfoActivity extends BaseNetActivity {

    private TextView nameView, phoneView, schoolView, classView, teacherView;
    private ImageView phoneIcon;
    /**
     * Request code for the bind-phone screen. onActivityResult acts only on this code.
     */
    private final int REQUEST_CODE_BIND_PHONE = 1000;
    /**
     * Request code for the overlay-permission settings screen. onActivityResult has no branch for
     * it.
     */
    private final int REQUEST_CODE_OVERLAY = 1001;
    private ToggleButton eyeProtectSwitch;
    /**
     * Decides whether tapping the phone row opens binding and whether tapping the password row
     * opens verification. It changes after a successful bind.
     */
    private boolean isPhoneBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info);
        String phone = SpUtils.getString("sp_user_phone", "");
        // Any non-empty saved phone counts as bound.
        isPhoneBound = !phone.equals("");
        initViews();
        initTopBar();
        loadUserInfo();
    }

    private void loadUserInfo() {
        // The server reply goes to onSuccess, which writes each profile field back to SpUtils
        // before redrawing. A reply that parses to null leaves the cached display as it is.
        postData("account/getuserinfo", null, null, "", new ResultListener() {
            @Override
            public void onSuccess(String result, String url) {
                UserInfoEntity userInfoEntity = JsonUtils.fromJson(result, UserInfoEntity.class);
                if (userInfoEntity == null) {
                    return;
                }
                SpUtils.putString("sp_user_real_name", userInfoEntity.getReal_name());
                SpUtils.putString("sp_user_email", userInfoEntity.getEmail());
                SpUtils.putString("sp_user_school", userInfoEntity.getSchool_name());
                SpUtils.putString("sp_user_phone", userInfoEntity.getPhone());
                // Region is stored as province, city and borough joined by hyphens, for example
                // "P-C-B".
                SpUtils.putString("sp_user_zone", userInfoEntity.getProvince()
                        + "-" + userInfoEntity.getCity()
                        + "-" + userInfoEntity.getBorough());

                showUserInfo(userInfoEntity.getReal_name(), userInfoEntity.getPhone(),
                        userInfoEntity.getSchool_name(), userInfoEntity.getClassName(),
                        userInfoEntity.getTeacherName());
            }

            @Override
            public void onFailure(String code, String url, String failMsg) {
                ToastUtils.showToast(failMsg);

            }
        });
        // Fills the views from saved values on the line after the request is issued. When the
        // onSuccess callback runs, it replaces them with the server values.
        showUserInfo(SpUtils.getString("sp_user_real_name", ""),
                SpUtils.getString("sp_user_phone", ""),
                SpUtils.getString("sp_user_school", ""),
                SpUtils.getString("sp_user_grade_name", "") + SpUtils.getString("sp_user_class_name", ""), "");
    }

    private void showUserInfo(String name, String phone, String school, String clazz, String teacher) {
        // A null phone, the text "null", or an empty string all count as no phone: the row shows
        // the binding prompt and the icon.
        if (phone == null || phone.equals("null") || phone.equals("")) {
            phoneView.setText("绑定手机号便于找回密码哦");
            phoneIcon.setVisibility(View.VISIBLE);
        } else {
            phoneView.setText(phone);
            phoneIcon.setVisibility(View.GONE);
        }
        nameView.setText(name);
        classView.setText(clazz);
        schoolView.setText(school);
        teacherView.setText(teacher);
    }

    private void initViews() {
        View phoneLayout = findViewById(R.id.rl_item_phone);
        View pwdLayout = findViewById(R.id.rl_item_password);

        nameView = (TextView) findViewById(R.id.tv_user_name);
        phoneView = (TextView) findViewById(R.id.tv_user_phone);
        phoneIcon = (ImageView) findViewById(R.id.iv_user_phone);
        schoolView = (TextView) findViewById(R.id.tv_user_school);
        classView = (TextView) findViewById(R.id.tv_user_class);
        teacherView = (TextView) findViewById(R.id.tv_user_teacher);
        eyeProtectSwitch = (ToggleButton) findViewById(R.id.switch_eye_protect);
        final View hintView = findViewById(R.id.view_red_point);
        String userId = SpUtils.getString("sp_user_id", "");
        // The red hint dot is stored per user id and defaults to true. It shows for an unbound
        // user until they first tap the phone row.
        if (!isPhoneBound && SpUtils.getBoolean("sp_stu_phone_bind_hint" + userId, true)) {
            hintView.setVisibility(View.VISIBLE);
        }
        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintView.setVisibility(View.GONE);
                // The key is rebuilt from the current user id on each click, and the flag is
                // cleared before opening the bind screen.
                SpUtils.putBoolean("sp_stu_phone_bind_hint" + SpUtils.getString("sp_user_id", ""), false);
                MobclickAgent.onEvent(getApplicationContext(), "syxs_2_70");
                goBindPhone();
            }
        });

        pwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(), "syxs_2_73");
                // Passes the displayed phone text on. When unbound, goVerifyPhone shows a toast
                // instead of opening verification.
                goVerifyPhone(StringUtils.getText(phoneView));
            }
        });

        boolean isProtectionViewOpen = SpUtils.getBoolean("sp_eye_protect_open", false);
        eyeProtectSwitch.setChecked(isProtectionViewOpen);
        eyeProtectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on from API 23 upward needs the draw-over-other-apps
                // permission. Below 23 the filter is applied directly.
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(getApplicationContext())) {
                            setEyeProtect(getApplicationContext(), true);
                        } else {
                            // Unchecking here fires this listener again with false, which also
                            // turns the filter off and stores false.
                            eyeProtectSwitch.setChecked(false);
                            ToastUtils.showToast("开启护眼模式需要允许悬浮窗权限");
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getApplicationContext().getPackageName()));
                            // Opens the system overlay-permission page for this app. Coming back
                            // from it does not turn the switch on, so the user toggles it again.
                            startActivityForResult(intent, REQUEST_CODE_OVERLAY);
                        }
                    } else {
                        setEyeProtect(getApplicationContext(), true);
                    }
                } else {
                    setEyeProtect(getApplicationContext(), false);
                }
            }
        });

    }

    private void initTopBar() {
        TextView titleView = (TextView) findViewById(R.id.tv_topbar_title);
        titleView.setText("个人信息");
        findViewById(R.id.image_topbar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    private void goBindPhone() {
        // Does nothing when a phone is already bound. The phone row only starts binding while
        // unbound.
        if (!isPhoneBound) {
            Intent intent = new Intent(this, CodeVerifyActivity.class);
            // CodeVerifyActivity receives target 1 and a title; target 3 is used for verification
            // below.
            intent.putExtra("target", 1);
            intent.putExtra("title", "绑定手机号");
            startActivityForResult(intent, REQUEST_CODE_BIND_PHONE);
        }
    }

    private void goVerifyPhone(String phoneNum) {
        if (!isPhoneBound) {
            ToastUtils.showToast("需要先绑定手机号哦");
        } else {
            Intent intent = new Intent(this, CodeVerifyActivity.class);
            intent.putExtra("target", 3);
            intent.putExtra("title", "验证手机号");
            intent.putExtra("phone", phoneNum);
            startActivity(intent);
        }
    }

    private void setEyeProtect(Context context, boolean isOpen) {
        // The filter is applied first, then the state is persisted so the next onCreate can
        // restore the switch.
        EyeProtectionViewUtils.setEyeProtection(context, isOpen);
        SpUtils.putBoolean("sp_eye_protect_open", isOpen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful bind is handled. State, view and saved phone are updated in place
        // without reloading the profile.
        if (requestCode == REQUEST_CODE_BIND_PHONE && resultCode == RESULT_OK) {
            isPhoneBound = true;
            String phone = data.getStringExtra("phone");
            phoneView.setText(phone);
            phoneIcon.setVisibility(View.GONE);
            SpUtils.putString("sp_user_phone", phone);
            showBindSuccessDialog(phone);
        }
    }

    private void showBindSuccessDialog(final String phone) {
        new CommonDialog.Builder(this)
                .setMessage("手机号绑定成功啦，为了你的信息安全，建议修改默认密码哦")
                .setPositiveText("去修改")
                .setNegativeText("暂不修改")
                .setButtonListener(new CommonDialog.ButtonListener() {
                    @Override
                    public void onNegativeClick(View v, CommonDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositiveClick(View v, CommonDialog dialog) {
                        dialog.dismiss();
                        // By this point onActivityResult has set isPhoneBound, so goVerifyPhone
                        // opens verification rather than showing the toast.
                        goVerifyPhone(phone);
                    }
                }).show();
    }
}

/*
 * Shows the signed-in user's profile: name, email, school, region and phone. These are first
 * filled from values saved through SpUtils. A request to "account/getuserinfo" is then sent, and
 * its reply overwrites those saved values and refills the screen. Tapping the name or email row
 * opens an editing screen for a result; the returned value is saved, shown and announced by
 * broadcast. Tapping the phone row opens the dialer. initViews must run before refreshInfo,
 * because refreshInfo writes into the views that initViews looks up.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.login.CodeVerifyActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.UserInfoEntity;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.gyf.immersionbar.ImmersionBar;

/**
 * 个人信息
 */
public class UserInformationActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {

    private ImageView topBarBackView;
    private TextView titleView;
    private RelativeLayout topBarLayout;
    private ImageView headerImage;
    private RelativeLayout headerLayout;
    private TextView nameView;
    private RelativeLayout nameLayout;
    private TextView emailView;
    private RelativeLayout emailLayout;
    private TextView schoolView;
    private RelativeLayout schoolLayout;
    private TextView locationView;
    private RelativeLayout locationLayout;
    private TextView phoneView;
    private LinearLayout phoneLayout;

    /**
     * Copies of the saved name and email. onClick passes them to the editing screens, and an empty
     * email decides between binding and changing.
     */
    private String realName;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information);
        initViews();
        // Saved values are shown at once, so the screen is filled while the network request is
        // still pending.
        refreshInfo();
        // The last string here is the same one that onSuccess uses as its case label.
        postData("account/getuserinfo", null, null, "account/getuserinfo", this);
    }

    /**
     * Reads each profile field with an empty default. An empty email shows the "去添加" prompt
     * instead of a blank row.
     */
    private void refreshInfo() {
        titleView.setText("个人信息");
        realName = SpUtils.getString2("sp_user_real_name", "");
        email = SpUtils.getString2("sp_user_email", "");
        String phone = SpUtils.getString2("sp_user_phone", "");
        String school = SpUtils.getString2("sp_user_school", "");
        String zone = SpUtils.getString2("sp_user_zone", "");
        nameView.setText(realName);
        if (TextUtils.isEmpty(email)) {
            emailView.setText("去添加");
        } else {
            emailView.setText(email);
        }
        schoolView.setText(school);
        locationView.setText(zone);
        phoneView.setText(phone);
    }

    private void initViews() {
        topBarBackView = (ImageView) findViewById(R.id.image_topbar_left);
        topBarBackView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_topbar_title);
        topBarLayout = (RelativeLayout) findViewById(R.id.layout_include_top_bar);
        headerImage = (ImageView) findViewById(R.id.iv_header);
        headerLayout = (RelativeLayout) findViewById(R.id.rl_header);
        nameView = (TextView) findViewById(R.id.tv_name);
        nameLayout = (RelativeLayout) findViewById(R.id.rl_name);
        nameLayout.setOnClickListener(this);
        emailView = (TextView) findViewById(R.id.tv_email);
        emailLayout = (RelativeLayout) findViewById(R.id.rl_email);
        emailLayout.setOnClickListener(this);
        schoolView = (TextView) findViewById(R.id.tv_school);
        schoolLayout = (RelativeLayout) findViewById(R.id.rl_school);
        schoolLayout.setOnClickListener(this);
        locationView = (TextView) findViewById(R.id.tv_location);
        locationLayout = (RelativeLayout) findViewById(R.id.rl_location);
        locationLayout.setOnClickListener(this);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_yikew_phone);
        phoneLayout.setOnClickListener(this);
        phoneView = (TextView) findViewById(R.id.tv_phone);
        ImmersionBar.with(this).statusBarDarkFont(true).init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.rl_name:
                Intent intent = new Intent(context, SettingNameActivity.class);
                intent.putExtra("name", realName);
                // Request code 1001 sends the returned name to the matching case in
                // onActivityResult.
                startActivityForResult(intent, 1001);
                break;
            case R.id.ll_yikew_phone:
                dialPhone("4001234567");
                break;
            case R.id.rl_email:
                Intent emailIntent = new Intent(context, CodeVerifyActivity.class);
                // With no stored email the verify screen gets target 5 and the bind title.
                // Otherwise it gets target 6, the change title and the current email. Both come
                // back under request code 1002.
                if (TextUtils.isEmpty(email)) {
                    emailIntent.putExtra("target", 5);
                    emailIntent.putExtra("title", "绑定邮箱");
                } else {
                    emailIntent.putExtra("target", 6);
                    emailIntent.putExtra("title", "修改邮箱");
                    emailIntent.putExtra("email", email);
                }
                startActivityForResult(emailIntent, 1002);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return without an Intent leaves the stored profile and the screen unchanged.
        if (data == null)
            return;
        switch (requestCode) {
            case 1001:
                // The name is saved before the broadcast on "filter_user_name_refresh" goes out,
                // so any receiver that reads SpUtils sees the new value.
                realName = data.getStringExtra("name");
                SpUtils.putString("sp_user_real_name", realName);
                nameView.setText(realName);
                sendBroadcast(new Intent("filter_user_name_refresh"));
                break;
            case 1002:
                email = data.getStringExtra("email");
                SpUtils.putString("sp_user_email", email);
                // codeOrEmail set to 1 marks this broadcast as an email change.
                Intent intent = new Intent("filter_code_or_email_success");
                intent.putExtra("codeOrEmail", 1);
                sendBroadcast(intent);
                emailView.setText(email);
                break;
            default:
                break;
        }
    }

    /**
     * Failures do nothing, so the screen keeps the stored values shown in onCreate.
     */
    @Override
    public void onFailure2(String result, String requestCode, String message) {

    }

    @Override
    public void onSuccess(String result, String requestCode) {
        switch (requestCode) {
            case "account/getuserinfo":
                UserInfoEntity entity = JsonUtils.fromJson(result, UserInfoEntity.class);
                SpUtils.putString("sp_user_real_name", entity.getReal_name());
                SpUtils.putString("sp_user_email", entity.getEmail());
                SpUtils.putString("sp_user_school", entity.getSchool_name());
                SpUtils.putString("sp_user_phone", entity.getPhone());
                // The region is saved as province, city and borough joined by hyphens, e.g. "P",
                // "C" and "B" become "P-C-B".
                SpUtils.putString("sp_user_zone", entity.getProvince() + "-" + entity.getCity() + "-" + entity.getBorough());
                // refreshInfo reads back from SpUtils rather than the entity, so the screen shows
                // exactly what was just saved.
                refreshInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 打电话
     *
     * @param phone
     */
    private void dialPhone(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in; the call itself is left to the
        // user. If the activity cannot be started, the exception is caught and a toast is shown
        // instead.
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showToastRes(R.string.authority_call_str);
        }
    }

}

/*
 * Presents a menu of privacy items, most of which open a web page in BaseH5Activity through
 * openPrivacyPage. That method packs a title, a URL and a title-bar flag as JSON under
 * openViewJson. The user-info item instead opens a student or user information screen, chosen by
 * the current role. Which items appear also depends on role. The child-protection item is only
 * active for students, and the user-info item is hidden for uncertified users.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.net.RequestCallback;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.view.CommonFunItem;
import com.gyf.immersionbar.ImmersionBar;

public class PrivacyProActivity extends BaseNetActivity implements  View.OnClickListener, RequestCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pro);
        setupStatusBar();
        setupViews();
    }
    private void setupStatusBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .statusBarColor(R.color.bg_white_color)
                .init();
    }
    private void setupViews() {
        // Only students get the child-protection item; for everyone else it is hidden and never
        // gets a listener.
        if (UserIdentityHelper.isStudent()){
            findViewById(R.id.fi_privacy_child).setOnClickListener(this);
        }else{
            findViewById(R.id.fi_privacy_child).setVisibility(View.GONE);
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.fi_privacy_tip).setOnClickListener(this);
        CommonFunItem fiUserInfo = findViewById(R.id.fi_user_info);
        fiUserInfo.setOnClickListener(this);
        findViewById(R.id.fi_third_info).setOnClickListener(this);
        findViewById(R.id.fi_personal_info).setOnClickListener(this);
        findViewById(R.id.fi_use_arr).setOnClickListener(this);
        // The listener was attached above, but hiding the item keeps uncertified users from
        // reaching it.
        if (UserIdentityHelper.isUncertified()) {
            fiUserInfo.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fi_privacy_tip:
                // Agreement-style pages (privacy and terms of use) show the local title bar, while
                // the list pages below do not.
                openPrivacyPage(ApiUrls.privacyPath,"示例应用隐私协议",true);
                break;
            case R.id.fi_user_info:
                // Both branches pass is_display as true; only the target screen differs by role.
                if (UserIdentityHelper.isStudent()) {
                    Intent intent = new Intent(PrivacyProActivity.this, StudentInfoActivity.class);
                    intent.putExtra("is_display", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(PrivacyProActivity.this, UserInformationActivity.class);
                    intent.putExtra("is_display", true);
                    startActivity(intent);
                }
                break;
            case R.id.fi_third_info:
                openPrivacyPage(ApiUrls.thirdPartyInfoPath,"第三方共享信息清单",false);
                break;
            case R.id.fi_personal_info:
                openPrivacyPage(ApiUrls.personalInfoPath,"个人信息收集清单",false);
                break;
            case R.id.fi_use_arr:
                openPrivacyPage(ApiUrls.userAgreementPath,"使用条款",true);
                break;
            case R.id.fi_privacy_child:
                openPrivacyPage(ApiUrls.minorProtectionPath,"未成年信息保护规则",false);
                break;
            case R.id.iv_back:
                finish();
                break;
        }

    }
    /**
     * The urlSuffix is appended directly to a fixed prefix, and isShowTitle becomes the page's
     * localTitleBar flag.
     */
    private void openPrivacyPage(String urlSuffix,String title,boolean isShowTitle){
        EkwH5OpenViewData openData = new EkwH5OpenViewData();
        openData.localTitleBar = isShowTitle;
        openData.title = title;
        // This prefix is written out here instead of using ApiUrls.getBaseUrl(), so these pages do
        // not follow that base URL the way the login links do.
        openData.url = "https://api.example/he/teacher/"+urlSuffix;
        String openViewJson = JsonUtils.toJson(openData);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson",openViewJson);;
        // These pages open in BaseH5Activity itself, not in BaseAndroidWebViewAct as the login
        // screen's links do.
        Intent intent =new Intent(PrivacyProActivity.this, BaseH5Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    @Override
    public void onRequestSuccess(String path, String result) {
    }

    @Override
    public void onRequestError(String path, String code, String msg) {
    }
}

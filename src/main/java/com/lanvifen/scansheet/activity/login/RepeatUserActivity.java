/*
 * Hosts a web page and answers its loginMain event by logging in with the account and password
 * kept in preferences. A successful login saves the user info on a background thread, then returns
 * to the main thread to open the exam screen and finish the other activities. Any other event goes
 * to the base class.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.utils.DeviceInfo;
import com.lanvifen.scansheet.utils.Md5Utils;
import com.lanvifen.scansheet.utils.SpUtils;

public class RepeatUserActivity extends BaseH5Activity implements ResultListener {
    @Override
    public boolean customizedLocalEvent(String eventName, String eventInfo) {
        // Returning true marks the event as handled here; any other event name falls through to
        // the parent implementation.
        switch (eventName) {
            case "loginMain":
                loginAccount();
                return true;
        }
        return super.customizedLocalEvent(eventName, eventInfo);
    }

    private void loginAccount() {
        String account = SpUtils.getString2("sp_login_account", "");
        String password = SpUtils.getString2("sp_login_psw", "");
        // Values pair with the keys in the first array by index, and the password goes out as its
        // MD5 hash.
        sendRequestWithLoading("account/login", new String[]{"deviceToken", "driverType", "osv", "ip", "username", "password"},
                new String[]{DeviceInfo.getDeviceToken(activity), DeviceInfo.getDriverType(), DeviceInfo.getOsVersion(),
                        DeviceInfo.getIpAddress(), account,
                        Md5Utils.md5(password)}, "account/login", this, true);
    }

    @Override
    public void onSuccess(final String result, String type) {
        // No branch on type is needed because the login is the only request this screen sends.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                LoginHelper.saveUserInfo(result);
                MyApplication.getInstance().onUserLogin();
                //跳转主页
                goToExam();
            }
        });
    }

    @Override
    public void onFailure2(String result, String type, String message) {

    }

    private void goToExam() {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ExamMainActivity.class);
                startActivity(intent);
                MyApplication.getInstance().finishOtherActivities();
            }
        });
    }
}

/*
 * Keeps login state in shared preferences and tears it down on logout. saveUserInfo copies fields
 * of the login response into preferences and sets the logged-in flag; saveStudentInfo replaces the
 * local student table with the students listed for each class. logout clears web cookies and
 * storage, resets the token, identity and flag, restarts at the login screen on a fresh task, and
 * clears the HTTP cache on a background thread. logoutSilently and startRegister act only while
 * the flag is set, and they call logout after wiping stored credentials.
 */
package com.lanvifen.scansheet.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;

import com.bugtags.library.Bugtags;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.login.CodeVerifyActivity;
import com.lanvifen.scansheet.activity.login.LoginSelectActivity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.greendao.entity.StudentEntity;
import com.lanvifen.scansheet.greendao.manager.StudentManager;
import com.lanvifen.scansheet.b.HttpRequestManager;
import com.lanvifen.scansheet.utils.EyeProtectionViewUtils;
import com.lanvifen.scansheet.utils.JsonSafeUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe: 提供登录相关的功能
 */
public class LoginHelper {


    /**
     * 保存用户信息
     *
     */
    public static void saveUserInfo(String info) {
        if (StringUtils.isEmpty(info)) return;
        try {

            // The response is parsed twice. result keeps the token for storage below, while
            // userData is a separate object whose token is removed before it goes to Bugtags, so
            // the removal can't affect what is saved.
            JSONObject result = new JSONObject(info);
            String uid = result.optString("uid");
            //上报的用户数据中不带登录凭证
            JSONObject userData = new JSONObject(info);
            userData.remove("token");
            Bugtags.setUserData(uid, userData.toString());
            SpUtils.putString("sp_user_token", result.optString("token"));
            SpUtils.putString("sp_user_id", uid);

            // optString falls back to the empty string when a key is absent, so missing fields are
            // stored as empty values.
            SpUtils.putString("sp_user_name", result.optString("userName"));
            SpUtils.putString("sp_user_real_name", result.optString("realName"));
            SpUtils.putString("sp_user_email", result.optString("email"));
            SpUtils.putString("sp_user_school", result.optString("school"));
            SpUtils.putString("sp_user_phone", JsonSafeUtils.getStringOrEmpty(result, "phone"));
            // A missing useIdentity is stored as -1, the same value logout writes.
            SpUtils.putInt("sp_user_identity", result.optInt("useIdentity", -1));
            SpUtils.putString("sp_user_class_name", result.optString("className"));
            SpUtils.putString("sp_user_grade_name", result.optString("gradeName"));
            SpUtils.putString("sp_user_listenspeakopen", result.optString("listenSpeakOpen"));
            // Set last; if parsing the response throws, nothing here is written and the flag keeps
            // its old value.
            SpUtils.putBoolean("sp_is_logined", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存班级中的学生信息
     *
     * @param info 班级信息json
     */
    public static void saveStudentInfo(String info) {
        if (StringUtils.isEmpty(info)) {
            LogUtils.debug("LoginHelper", "===>class info is empty");
            return;
        }
        try {
            // Existing rows are deleted before parsing, so if info is not valid JSON the table
            // ends up empty instead of keeping the old students.
            StudentManager.getInstance().deleteAll();
            List<StudentEntity> data = new ArrayList<>();
            JSONArray classes = new JSONObject(info).optJSONArray("classList");
            if (classes != null && classes.length() > 0) {
                for (int i = 0; i < classes.length(); i++) {
                    JSONObject classObject = classes.optJSONObject(i);
                    if (classObject == null) continue;
                    // Every student in this class's studentList is tagged with this id. For
                    // example, a class {"id":"7","studentList":[{"id":12,"name":"A","uname":"a"}]}
                    // yields StudentEntity(12, "A", "a", "7").
                    String classId = classObject.optString("id");
                    JSONArray studentList = classObject.optJSONArray("studentList");
                    if (studentList != null && studentList.length() > 0) {
                        for (int j = 0; j < studentList.length(); j++) {
                            JSONObject student = studentList.optJSONObject(j);
                            if (student == null) continue;
                            // A missing student id reads as 0.
                            long sid = student.optLong("id");
                            String name = student.optString("name");
                            String accountName = student.optString("uname");
                            data.add(new StudentEntity(sid, name, accountName, classId));
                        }
                    }
                }
            }
            // All students are inserted in one call after the whole response is read; if classList
            // is absent, the list is empty.
            StudentManager.getInstance().insertAll(data);
            LogUtils.info("LoginHelper", "===>学生信息保存完成");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void callService(Context context) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in instead of placing the call;
            // the catch covers a device with no app to handle it.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(String.format("tel:%s", context.getResources().getString(R.string.service_tel))));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startRegister(Activity activity) {
        try {
            // Proceeds only for a logged-in user: it clears both the saved account and the
            // password, logs out, and then opens the verification screen with target 0.
            if (!SpUtils.getBoolean2("sp_is_logined", false)) {
                return;
            }
            SpUtils.putString("sp_login_psw", "");
            SpUtils.putString("sp_login_account", "");
            logout(activity);
            Intent intent = new Intent(activity, CodeVerifyActivity.class);
            intent.putExtra("target", 0);
            intent.putExtra("title", "新用户注册");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 静默退出
     *
     * @param activity 当前activity
     */
    public static void logoutSilently(Activity activity) {
        try {
            if (!SpUtils.getBoolean2("sp_is_logined", false)) {
                return;
            }
            // Only the saved password is cleared, so the account name remains for the next login.
            SpUtils.putString("sp_login_psw", "");
            logout(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void logout(final Activity activity) {

        clearCookies(activity.getApplicationContext());
        clearWebSession(activity);
        EyeProtectionViewUtils.setEyeProtection(activity, false);
        SpUtils.putString("sp_user_temp_email", "");
        SpUtils.putBoolean("sp_is_logined", false);
        SpUtils.putString("sp_user_token", "");
        SpUtils.putInt("sp_user_identity", -1);

        MyApplication.getInstance().setLoggedIn(false);

        Intent loginIntent = new Intent(activity, LoginSelectActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the current task, so Back can't
        // return to screens from the logged-in session.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(loginIntent);
        // Cache clearing runs off the calling thread; the activity is captured only to reach the
        // request manager.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                HttpRequestManager.getInstance(activity).clearCache();
            }
        });
    }

    /**
     * 清除网页登录 cookie
     */
    public static void clearCookies(Context context) {
        try {
            // From API 21, cookies are removed and flushed through CookieManager directly; older
            // versions need a CookieSyncManager instance and an explicit sync to persist the
            // removal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.createInstance(context);
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除网页本地存储(localStorage 等)
     */
    public static void clearWebSession(Activity activity) {
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //清空账号缓存信息
    public static void clearAccountCache() {
        // Unlike logout, this leaves the logged-in flag and the token alone and only forgets the
        // remembered account details.
        SpUtils.putInt("sp_user_login_type", 0);
        SpUtils.putString("sp_login_account", "");
        SpUtils.putString("sp_login_psw", "");
        SpUtils.putString("sp_user_phone", "");
    }

}

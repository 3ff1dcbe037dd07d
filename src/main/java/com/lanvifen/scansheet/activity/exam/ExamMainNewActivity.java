/*
 * Runs the main screen. A home fragment is picked by user identity: one for uncertified users, a
 * teacher home for everyone else. It shares one container with a user-center fragment, and bottom
 * tab changes switch between them by hiding and showing. A centre button opens QR scanning once
 * the camera permission is granted. On creation the screen builds its views and fragments, then
 * sends an update check and a speech configuration request, whose replies come back through
 * onSuccess keyed by tag.
 */
package com.lanvifen.scansheet.activity.exam;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvifen.ekwpermission.PermissionHelper;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.fragment.exam.TeacherHomeFragment;
import com.lanvifen.scansheet.fragment.exam.UncertifiedUserFragment;
import com.lanvifen.scansheet.fragment.usercenter.UserCenterFragment;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.AppInfoUtils;
import com.lanvifen.scansheet.utils.ClickThrottleUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.utils.UpdateUtils;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.RequestExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * @func 不认证用户和认证用户主界面，两个界面通过底部RadioButton动态切换，中间扫码，两边我的，首页
 */
public class ExamMainNewActivity extends BaseNetActivity implements ResultListener {

    private ImageView scanButton;
    private RadioGroup tabGroup;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * is always more than 2000 ms later and only shows the toast.
     */
    private long lastBackPressTime;
    //manage fragments so teacher home fragment can refresh
    private SparseArray<Fragment> fragments;
    /**
     * Update helper built from a non-empty update response, kept so onDestroy can dismiss its
     * dialogs. It stays null when no such response has arrived.
     */
    private UpdateUtils updateDialog;
    /**
     * Used by the scan button. Every accepted click asks for the camera permission, and the
     * scanner opens only from the granted callback.
     */
    View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks within 1000 ms of a previous one are dropped, so a double tap cannot start
            // two permission requests or two scanner screens.
            if (ClickThrottleUtils.isTooFrequent(1000)) {
                // 快速点击保护
                return;
            }
            // 相机权限
            PermissionHelper.requestPermissions(ExamMainNewActivity.this,
                    21, new PermissionHelper.PermissionCallback() {
                        @Override
                        public void onAllGranted(final int requestCode) {
                            // 相机权限已获取，进入识别
                            if (UserIdentityHelper.isTeacherUser()) {
                                // Reached only for teacher users, where initFragments or
                                // refreshTeacherHome has set this field to the current teacher
                                // home. The returned type decides whether the teacher-use event is
                                // reported.
                                String teacherType = teacherHomeFragment.onPrepared2();
                                if (!"teacher_type_unused".equals(teacherType)) { // 老师端扫码按钮，只有老师使用的时候才触发
                                    MobclickAgent.onEvent(ExamMainNewActivity.this,"syls_2_135");
                                }
                            }
                            // The scanner mode follows identity: 1 for uncertified users, 2 for
                            // everyone else.
                            Intent intent = new Intent(ExamMainNewActivity.this, QRScanActivity.class);
                            if (UserIdentityHelper.isUncertifiedUser()) {
                                intent.putExtra("scan_type", 1);
                            } else {
                                intent.putExtra("scan_type", 2);
                            }
                            // With CLEAR_TOP, if a scanner screen is already in the task, the
                            // activities above it are closed instead of a second scanner being
                            // stacked.
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(final int requestCode, final List<String> deniedPermissions) {
                            // 相机权限被禁止
                            ToastUtils.showToastRes(R.string.scan_camera_hint);
                        }

                        // Called when the user declined before but can still be asked. The request
                        // is re-run at once, with no explanation shown first.
                        @Override
                        public void showRationale(final int requestCode, final List<String> deniedPermissions,
                                                  final RequestExecutor request) {
                            // 用户拒绝了，但是我们没有勾选不再提醒
                            request.execute();
                        }

                        // A permanent denial gets the same hint toast as a plain denial, and the
                        // scanner is not opened in either case.
                        @Override
                        public void onDeniedForever(final int requestCode, final List<String> deniedPermissions) {
                            // 相机权限被禁止
                            ToastUtils.showToastRes(R.string.scan_camera_hint);

                        }
                    }, Manifest.permission.CAMERA);
        }
    };
    /**
     * Current teacher home instance. It stays null for uncertified users and is replaced each time
     * refreshTeacherHome runs.
     */
    private TeacherHomeFragment teacherHomeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_main_new);
        initImmersionBar();
        initViews();
        // The views must exist before the fragments, because initFragments attaches its listener
        // to the tab group found in initViews.
        initFragments();
        // 检查版本更新
        checkUpdate();
        //请求动听配置
        requestSpeechConfig();
    }

    /**
     * 初始化沉浸栏
     */
    private void initImmersionBar() {
        ImmersionBar.with(this)
                .init();

    }


    /**
     * 初始化布局
     */
    private void initViews() {
        tabGroup = findViewById(R.id.rg_tab);
        // 扫码
        scanButton = findViewById(R.id.iv_scan);
        scanButton.setOnClickListener(scanClickListener);
    }

    /**
     * 初始化fragments
     */
    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragments = new SparseArray<>();
        // After a recreation the fragment manager brings back the old fragments in this container.
        // Removing them first keeps them from lying under the fresh instances created below.
        for (Fragment restored : fragmentManager.getFragments()) {
            if (restored != null && restored.getId() == R.id.fl_container) {
                fragmentManager.beginTransaction().remove(restored).commit();
            }
        }
        // The home tab id maps to exactly one of the two home fragments, chosen here by identity.
        // The my tab id always maps to the user center.
        if (UserIdentityHelper.isUncertifiedUser()) {
            fragments.append(R.id.rb_home, new UncertifiedUserFragment());
        } else {
            //教师端
            teacherHomeFragment = new TeacherHomeFragment();
            fragments.append(R.id.rb_home, teacherHomeFragment);
        }
        fragments.append(R.id.rb_my, new UserCenterFragment());




        // Each checked radio id is used directly as the map key, so every tab in the group needs a
        // matching entry appended above.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // hide all fragments and show the checked one only
                for (int i = 0; i < fragments.size(); i++) {
                    fragmentManager.beginTransaction().hide(fragments.valueAt(i)).commit();
                }
                fragmentManager.beginTransaction().show(fragments.get(checkedId)).commit();
            }
        });

        // Both fragments stay added at all times. The user center is added and hidden first, then
        // the home is added visible, so the home shows when the screen opens.
        fragmentManager.beginTransaction().add(R.id.fl_container,
                fragments.get(R.id.rb_my)).commit();
        fragmentManager.beginTransaction().hide(fragments.get(R.id.rb_my)).commit();
        fragmentManager.beginTransaction().add(R.id.fl_container,
                fragments.get(R.id.rb_home)).commit();
    }

    /**
     * 老师端刷新时间，重新初始化fragment
     */
    public void refreshTeacherHome() {
        //2、remove-RB-Fragment
        getSupportFragmentManager()
                .beginTransaction()
                .remove(fragments.get(R.id.rb_home))
                .commitAllowingStateLoss();

        //3、移除集合中RB
        fragments.remove(R.id.rb_home);
        //4、new - add- RB-Fragment
        teacherHomeFragment = new TeacherHomeFragment();
        // The field and the map now point at the same new instance, so the scan button and tab
        // switching both use the fragment added next. Both transactions use
        // commitAllowingStateLoss, so this can run after state is saved without throwing.
        fragments.append(R.id.rb_home, teacherHomeFragment);
        //5、添加新的RB-Fragment

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fl_container, fragments.get(R.id.rb_home))
                .commitAllowingStateLoss();
    }

    /**
     * 显示解锁功能提示
     */
    public void showUnlockTip() {
        // The tip shows at most once. The stored flag defaults to true and is set to false right
        // after the tip is made visible, so later calls skip this block even if the tip was never
        // closed.
        if (SpUtils.getBoolean2("sp_tip_unlock_fun", true)) {
            final RelativeLayout unlockTip = findViewById(R.id.rl_unlock_tip);
            unlockTip.setVisibility(View.VISIBLE);
            findViewById(R.id.iv_unlock_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlockTip.setVisibility(View.GONE);
                }
            });
            SpUtils.putBoolean("sp_tip_unlock_fun", false);
        }
    }



    /**
     * 检查版本代码
     */
    private void checkUpdate() {
        //检查更新
        String checkTime = SpUtils.getString2("sp_update_latest_check", "");
        // Dates are compared as yyyy-MM-dd strings, so a new check happens only when the stored
        // day differs from today, whatever the hour.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        Date nowDate = new Date(); //获取当前时间
        String nowTime = sdf.format(nowDate); //当前时间的字符串
        LogUtils.debug(TAG, "checkTime===>" + checkTime + " nowTime===>" + nowTime);
        //判断是否时间相同，不同则查询更新
        if (StringUtils.isEmpty(checkTime) || (!checkTime.equals(nowTime))) {
            String channel = AppInfoUtils.getMetaData("UMENG_CHANNEL");
            int versionCode = AppInfoUtils.getVersionCode();
            String versionName = AppInfoUtils.getVersionName();
            // Sends the manifest channel metadata and the app's version code and name. onSuccess
            // handles the reply under the tag "app/checkupdate", which matches this path.
            requestWithProgress("app/checkupdate",
                    new String[]{"channel", "versionCode", "versionName"},
                    new String[]{channel, String.valueOf(versionCode), versionName},
                    this, false);
        }
    }

    /**
     * 请求动听配置
     */
    private void requestSpeechConfig() {
        // Sends the stored listen-speak value, or "0" when none is stored. The path is passed
        // again as the tag that onSuccess matches.
        String listenSpeakOpen = SpUtils.getString2("sp_user_listenspeakopen", "0");
        postWithProgressAndError("ls/speechconf",
                new String[]{"listenSpeakOpen"},
                new String[]{listenSpeakOpen},
                "ls/speechconf", this, false, false);
    }

    @Override
    public void onSuccess(String result, String tag) {
        switch (tag) {
            case "ls/speechconf":
                // The configuration sits two levels deep, under speech and then android_conf. Only
                // that inner string is stored, and the application is then told to reload it.
                result = JsonUtils.optJsonString(result, "speech");
                result = JsonUtils.optJsonString(result, "android_conf");
                SpUtils.putString("sp_user_speech", result);
                MyApplication.getInstance().refreshSpeechConfig(); //刷新动听配置
                break;
            case "app/checkupdate":
                if (StringUtils.isNotEmpty(result)) {
                    // An empty response leaves any earlier helper in place.
                    updateDialog = new UpdateUtils(className, result);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onFailure2(String errorTips, String tag, String msg) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // A second press within 2000 ms of the toast ends the process. For example, a toast at
            // 10000 ms and a press at 11500 gives 1500, which exits; a press at 12500 gives 2500,
            // which shows the toast again and restarts the window.
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtils.showToastWithDuration(getResources().getString(R.string.exit_double_click), Toast.LENGTH_SHORT);
                lastBackPressTime = System.currentTimeMillis();
            } else {
                System.exit(0);
            }
            // Back is always consumed here, so the default finish never runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps update dialogs from outliving this activity, and clearing the
        // field makes a repeated call do nothing.
        if (updateDialog != null) {
            updateDialog.dismissDialogs();
            updateDialog = null;
        }
    }
}

/*
 * Shows the exam list as a web page inside the base H5 activity and adds a left sliding menu that
 * works as a user center. initViews builds the page URL, attaches the menu, and picks a teacher or
 * student header from the identity stored in SpUtils. setupData then sends the startup requests
 * and registers two broadcast receivers, which onDestroy later unregisters. Each request carries a
 * string tag that comes back as urlFrag, and onSuccess and onFailure2 turn that tag into a case by
 * its index in a fixed list. Calls from the web page come in through customizedLocalEvent and lead
 * to camera permission checks, the QR scan screen or the add-class dialog.
 */
package com.lanvifen.scansheet.activity.exam;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.CommonWebH5Activity;
import com.lanvifen.scansheet.activity.DownloadActivity;
import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.usercenter.ClassManageH5Activity;
import com.lanvifen.scansheet.activity.usercenter.UserInformationActivity;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.greendao.entity.PicCommitTipsEntity;
import com.lanvifen.scansheet.greendao.manager.PicCommitTipsManager;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.helper.ParamsBuilder;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.AppInfoUtils;
import com.lanvifen.scansheet.utils.CacheUtils;
import com.lanvifen.scansheet.utils.DisplayUtils;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.utils.UpdateUtils;
import com.lanvifen.scansheet.view.dialog.AddClassDialog;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考试列表页
 */
public class ExamMainH5Activity extends BaseH5Activity implements View.OnClickListener, ResultListener {
    /**
     * Reference to the activity for use inside anonymous listeners and runnables, where a bare
     * this would mean the inner object.
     */
    private ExamMainH5Activity thisActivity = this;

    /**
     * Created in onVideoDone; initViews sets its open listener, and onClick and onQuit toggle it.
     */
    private SlidingMenu slidingMenu;

    private TextView tvName;
    private TextView tvSchool;
    private ImageView imgIcon;
    private TextView tvExamNum;
    private TextView tvSheetNum;
    private TextView tvClassInfo;

    private RelativeLayout llStudent;
    private RelativeLayout llTeacher;
    private TextView tvStudentName;
    private TextView tvStudentSchool;
    private TextView tvStudentExamNum;
    private TextView tvStudentClass;

    private TextView tvCenterDownload;
    private TextView tvCenterClear;
    private TextView tvCenterHelp;
    private TextView tvCenterAbout;
    private TextView tvCenterCall;
    private TextView tvExit;
    private TextView tvCenterInvite;

    /**
     * Both receivers are registered in setupData and unregistered in onDestroy; the null checks
     * there cover the case where setupData never ran.
     */
    private BroadcastReceiver userNameReceiver;
    private BroadcastReceiver studentAddReceiver;

    /**
     * Set only when an app/checkupdate response is not empty; onDestroy dismisses it.
     */
    private UpdateUtils updateTask;

    private AddClassDialog addClassDialog;
    /**
     * Set only when FeatureSwitch.isSupported() is false during a scan attempt, and kept so
     * onDestroy can dismiss it.
     */
    private CommonDialog scanPermissionDialog;
    private CommonDialog playerScanPermissionDialog;

    /**
     * Built lazily the first time and reused after that.
     */
    private CommonDialog invalidClassNameDialog;

    /**
     * Request path for creating a class, taken from the "url" field of the latest creatClass
     * payload and used when the add-class dialog is confirmed.
     */
    private String classCreateUrl;

    /**
     * Time in ms of the back press that last showed the exit toast; it starts at 0, so the first
     * press always shows the toast.
     */
    private long lastBackPressTime;

    @Override
    protected void initViews() {
        // The base class runs its own view setup first, and the code below then reconfigures the
        // inherited toolbar views.
        super.initViews();

        //init toolbar
        mMainUrl = ApiUrls.getBaseUrl() + ApiUrls.wrTestListPath + "?" + ParamsBuilder.buildParams(new String[]{}, new String[]{});

        // mBackIv gets this activity as its click listener below; onClick's title_iv_left case
        // toggles the menu and does not call onQuit.
        mBackIv.setImageResource(R.drawable.ic_user_center_icon);
        mBackIv.setVisibility(View.VISIBLE);

        mTitleTv.setText(getResources().getString(R.string.title_exam_main));
        mTitleTv.setVisibility(View.VISIBLE);

        // Creates and attaches the sliding menu; it must run before the setOnOpenListener call
        // below, which would otherwise act on a null field.
        onVideoDone();

        imgIcon = findViewById(R.id.img_icon);
        tvName = findViewById(R.id.tv_name);
        tvName.setText(SpUtils.getString("sp_user_real_name", ""));

        tvSchool = findViewById(R.id.tv_school);
        tvSchool.setText(SpUtils.getString("sp_user_school", ""));

        tvExamNum = findViewById(R.id.tv_exam_num);
        tvSheetNum = findViewById(R.id.tv_sheet_num);

        tvClassInfo = findViewById(R.id.tv_class_info);

        tvCenterDownload = findViewById(R.id.tv_center_download);
        tvCenterClear = findViewById(R.id.tv_center_clear);
        tvCenterInvite = findViewById(R.id.tv_center_invite);
        tvCenterHelp = findViewById(R.id.tv_center_help);
        tvCenterAbout = findViewById(R.id.tv_center_about);
        tvCenterCall = findViewById(R.id.tv_center_call);
        tvExit = findViewById(R.id.tv_exit);

        mTitleBarView.setBackgroundColor(getResources().getColor(R.color.text_blue_color));
        mTitleTv.setTextColor(Color.WHITE);

        // Clearing the page-changed flag here stops onResume from reloading the page right after
        // the first load.
        SpUtils.putBoolean("sp_is_logined", true);
        SpUtils.putBoolean("sp_exam_page_changed", false);

        llStudent = findViewById(R.id.ll_student);
        llTeacher = findViewById(R.id.ll_teacher);

        //判断身份 1老师2学生
        if (SpUtils.getInt("sp_user_identity", 0) == 2) {
            // Identity 2 shows the student card, filled entirely from values stored in SpUtils.
            llStudent.setVisibility(View.VISIBLE);
            llTeacher.setVisibility(View.GONE);
            tvStudentName = findViewById(R.id.tv_student_name);
            tvStudentExamNum = findViewById(R.id.tv_student_name_kaohao);
            tvStudentSchool = findViewById(R.id.tv_student_school);
            tvStudentClass = findViewById(R.id.tv_student_class);
            tvStudentName.setText(SpUtils.getString("sp_user_real_name", ""));
            tvStudentSchool.setText(SpUtils.getString("sp_user_school", ""));
            // The exam-number line shows the stored user name after a fixed label.
            tvStudentExamNum.setText("双语考号: " + SpUtils.getString("sp_user_name", ""));
            // Grade name and class name are joined with no separator between them.
            tvStudentClass.setText(SpUtils.getString("sp_user_grade_name", "") + SpUtils.getString("sp_user_class_name", ""));

            // Hiding the class entry for students means the tv_class_info case in onClick can only
            // be reached for other identities.
            tvClassInfo.setVisibility(View.GONE);
        } else {
            // Any identity other than 2 comes here, including the default 0 when nothing is
            // stored.
            llStudent.setVisibility(View.GONE);
            llTeacher.setVisibility(View.VISIBLE);
        }

        // All of these views share onClick, which dispatches on the view id.
        mBackIv.setOnClickListener(this);
        imgIcon.setOnClickListener(this);
        tvName.setOnClickListener(this);
        tvSchool.setOnClickListener(this);
        tvClassInfo.setOnClickListener(this);
        tvCenterDownload.setOnClickListener(this);
        tvCenterInvite.setOnClickListener(this);
        tvCenterClear.setOnClickListener(this);
        tvCenterHelp.setOnClickListener(this);
        tvCenterAbout.setOnClickListener(this);
        tvCenterCall.setOnClickListener(this);
        tvExit.setOnClickListener(this);

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // Each time the menu opens, the exam and sheet counts are fetched again; the
                // response is handled in onSuccess at index 1.
                sendRequestWithOptions("wr/getscantestnum", new String[]{}, new String[]{}, "wr/getscantestnum", thisActivity, false, false);
            }

        });

        topBarView.setVisibility(View.GONE);
    }

    @Override
    protected void setupData() {
        super.setupData();

        // The update check runs when the stored check date is empty or differs from today's
        // yyyy-MM-dd string, so it runs on the first launch of each day for which no matching date
        // has been stored.
        String checkTime = SpUtils.getString("sp_update_latest_check", "");
        String nowTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        LogUtils.d(className, "checkTime===>" + checkTime + " nowTime===>" + nowTime);
        if (StringUtils.isEmpty(checkTime) || !checkTime.equals(nowTime)) {
            String channel = AppInfoUtils.getMetaData("UMENG_CHANNEL");
            int versionCode = AppInfoUtils.getVersionCode();
            String versionName = AppInfoUtils.getVersionName();
            // The tag "app/checkupdate" is index 3 in onSuccess's list but index 1 in onFailure2's
            // list.
            sendRequest("app/checkupdate", new String[]{"channel", "versionCode", "versionName"}, new String[]{channel, String.valueOf(versionCode), versionName}, "app/checkupdate", thisActivity);
        }

        // Class list fetched on every setupData; onSuccess at index 2 saves it on a background
        // thread.
        sendRequestWithOptions("crm/getClassList", new String[]{}, new String[]{}, "crm/getClassList", thisActivity, false, false);

        // The invite entry is made visible only for identity 1; for other identities it keeps
        // whatever visibility the layout gives it.
        if (SpUtils.getInt("sp_user_identity", 0) == 1) {
            tvCenterInvite.setVisibility(View.VISIBLE);
        }

        // Refreshes the menu name from SpUtils when "filter_user_name_refresh" arrives; the
        // intent's extras are not read.
        userNameReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tvName.setText(SpUtils.getString("sp_user_real_name", ""));
            }
        };

        IntentFilter filter = new IntentFilter("filter_user_name_refresh");
        registerReceiver(userNameReceiver, filter);

        // The guide is shown once: the flag defaults to true and is cleared right after launch,
        // and while isImmersionEnabled() is true the guide is skipped and the flag stays set for a
        // later visit.
        if (SpUtils.getBoolean("sp_guide_exam_list", true) && !isImmersionEnabled()) {
            GuideActivity.startGuidePage(thisActivity, 1005);
            SpUtils.putBoolean("sp_guide_exam_list", false);
        }

        //班级页面广播处理
        studentAddReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Same request as in setupData, so the saved class info follows changes announced
                // by "filter_student_add".
                sendRequestWithOptions("crm/getClassList", new String[]{}, new String[]{}, "crm/getClassList", thisActivity, false, false);
            }
        };

        // 注册班级 广播
        IntentFilter studentFilter = new IntentFilter("filter_student_add");
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(studentAddReceiver, studentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //页面修改后刷新页面
        if (SpUtils.getBoolean("sp_exam_page_changed", false)) {
            // The flag is set in onSuccess after a class is added; it is cleared after the reload
            // so each change reloads only once.
            mWebView.reload();
            SpUtils.putBoolean("sp_exam_page_changed", false);
        }
    }


    /**
     * Mode and touch mode are set with raw values 0; the behind offset keeps a quarter of the
     * screen width of content visible while the menu is open, e.g. 1080 px / 4 = 270 px, with
     * integer division so 1081 also gives 270.
     */
    private void onVideoDone() {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(0);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shape_menu_shadow);
        slidingMenu.setBehindOffset(DisplayUtils.getScreenWidth() / 4);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setOffsetFadeDegree(0.6f);
        // setMenu runs after attachToActivity, inflating layout_menu_left as the behind view.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setSlidingEnabled(true);
        slidingMenu.setMenu(R.layout.layout_menu_left);
    }

    @Override
    public void onClick(View v) {
        // Entries that open another screen also call onQuit, so the menu closes shortly after the
        // new screen starts; the title icon and cache clearing do not call it.
        switch (v.getId()) {
            case R.id.img_icon:
            case R.id.tv_name:
            case R.id.tv_school:
                MobclickAgent.onEvent(thisActivity, "sy_1_50");
                startActivity(new Intent(thisActivity, UserInformationActivity.class));
                onQuit();
                break;
            case R.id.title_iv_left:
                slidingMenu.toggle();

                break;
            case R.id.tv_class_info:
                MobclickAgent.onEvent(thisActivity, "sy_1_48");
                Intent intent = new Intent(thisActivity, ClassManageH5Activity.class);
                intent.putExtra("page_type", "page_class_manage");
                startActivity(intent);
                onQuit();
                break;

            case R.id.tv_center_download:
                MobclickAgent.onEvent(thisActivity, "sy_1_64");
                startActivity(new Intent(thisActivity, DownloadActivity.class));
                onQuit();
                break;
            case R.id.tv_center_invite:
                MobclickAgent.onEvent(thisActivity, "sy_1_81");
                intent = new Intent(thisActivity, CommonWebH5Activity.class);
                intent.putExtra("common_web_type", "page_user_center_invite_code");
                startActivity(intent);
                onQuit();
                break;
            case R.id.tv_center_clear:
                MobclickAgent.onEvent(thisActivity, "sy_1_46");
                clearCache();
                break;
            case R.id.tv_center_help:
                MobclickAgent.onEvent(thisActivity, "sy_1_34");
                intent = new Intent(thisActivity, CommonWebH5Activity.class);
                intent.putExtra("common_web_type", "page_user_center_help");
                startActivity(intent);
                onQuit();
                break;
            case R.id.tv_center_about:
                MobclickAgent.onEvent(thisActivity, "sy_1_35");
                intent = new Intent(thisActivity, CommonWebH5Activity.class);
                intent.putExtra("common_web_type", "page_user_center_about");
                startActivity(intent);
                onQuit();
                break;
            case R.id.tv_center_call:
                // No break here: the call entry logs its analytics event and then falls through
                // into the tv_tel_service case, which calls the service line and closes the menu.
                MobclickAgent.onEvent(thisActivity, "sy_1_51");
            case R.id.tv_tel_service:
                LoginHelper.callService(this);
                onQuit();
                break;
            //退出登录
            case R.id.tv_exit:
                // Logout is requested only on confirm; both success and failure of
                // "account/logout" map to index 0 and call LoginHelper.logout, so the local logout
                // happens either way.
                new CommonDialog.Builder(thisActivity)
                        .setNegativeText(getResources().getString(R.string.dialog_cancel))
                        .setPositiveText(getResources().getString(R.string.dialog_confirm))
                        .setMessage(getResources().getString(R.string.user_exit_hint))
                        .create(new CommonDialog.ButtonListener() {
                            @Override
                            public void onNegativeClick(View contentView, CommonDialog dialog) {
                                if (dialog != null) dialog.dismiss();
                            }

                            @Override
                            public void onPositiveClick(View contentView, CommonDialog dialog) {
                                sendRequestWithOptions("account/logout", new String[]{}, new String[]{}, "account/logout", thisActivity, false, false);
                                if (dialog != null) dialog.dismiss();
                            }
                        }).show();
                break;
            default:
                break;
        }
    }

    private void onQuit() {
        // Runs toggle on the main thread 500 ms later; because it toggles rather than closes, the
        // outcome depends on the menu's state at that moment.
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                slidingMenu.toggle();
            }
        }, 500);
    }


    @Override
    public boolean customizedLocalEvent(String methodName, final String data) {
        // Handles named calls from the web page and returns true for the four names here, passing
        // any other name to the base class. The first three do their work through
        // ThreadUtils.runOnMainThread because they start screens or show dialogs; examMain_delete
        // runs on the calling thread.
        switch (methodName) {
            case "gotoScan":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MobclickAgent.onEvent(thisActivity, "sy_1_8");
                        // Request code 1 marks the exam scan and 2 the player scan;
                        // onRequestPermissionsResult maps each code back to the matching open
                        // method.
                        if (ContextCompat.checkSelfPermission(ExamMainH5Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ExamMainH5Activity.this, new String[]{Manifest.permission.CAMERA}, 1);
                        } else {
                            openScanCamera();
                        }
                    }
                });

                return true;
            case "gotoPlayer":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MobclickAgent.onEvent(thisActivity, "sy_1_36");
                        if (ContextCompat.checkSelfPermission(ExamMainH5Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ExamMainH5Activity.this, new String[]{Manifest.permission.CAMERA}, 2);
                        } else {
                            openPlayerScan();
                        }
                    }
                });

                return true;
            case "creatClass":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MobclickAgent.onEvent(thisActivity, "sy_1_70");
                        try {
                            // optString returns an empty string when "url" is missing, so
                            // classCreateUrl can be empty; a payload that is not valid JSON is
                            // only logged, and no dialog appears.
                            JSONObject jsonObject = new JSONObject(data);
                            classCreateUrl = jsonObject.optString("url");
                            // Passing true clears any text left from an earlier attempt.
                            showAddClassDialog(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            case "examMain_delete":
                try {
                    // getString throws JSONException when testId is missing; that is caught and
                    // logged, and the tip entity is left unchanged.
                    JSONObject jsonObject = new JSONObject(data);
                    String testId = jsonObject.getString("testId");
                    PicCommitTipsEntity entity = PicCommitTipsManager.getInstance().findByExamCode(testId);
                    entity.setIsChecked(false);
                    PicCommitTipsManager.getInstance().update(entity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
        }
        return super.customizedLocalEvent(methodName, data);
    }

    private void openScanCamera() {
        // The scan_type extra is 0 for the exam scan and 1 for the player scan;
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing QRScanActivity in the task and closes the
        // activities above it.
        if (FeatureSwitch.isSupported()) {
            Intent intent = new Intent(thisActivity, QRScanActivity.class);
            intent.putExtra("scan_type", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Without feature support, a camera dialog is shown instead and its reference is kept
            // for onDestroy.
            scanPermissionDialog = ScanHelper.showCameraDialog(thisActivity);
        }
    }

    private void openPlayerScan() {
        // Same flow as openScanCamera, differing only in scan_type 1 and in which field holds the
        // fallback dialog.
        if (FeatureSwitch.isSupported()) {
            Intent intent = new Intent(thisActivity, QRScanActivity.class);
            intent.putExtra("scan_type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            playerScanPermissionDialog = ScanHelper.showCameraDialog(thisActivity);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, is passed straight to the
        // base class; otherwise only the first result is checked, because each request here asks
        // for one permission.
        if (grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 2) {
                //播放器扫码
                openPlayerScan();
            } else if (requestCode == 1) {
                //考试页扫码
                openScanCamera();
            }
        } else {
            // A denied camera permission shows a hint toast and then defers to the base class.
            ToastUtils.showToastRes(R.string.scan_camera_hint);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    private void showAddClassDialog(boolean isNeedReset) {
        // The dialog is built once and reused; isNeedReset true clears the input, while false
        // keeps the rejected text so it can be edited after the invalid-name dialog.
        if (addClassDialog == null) {
            addClassDialog = new AddClassDialog(thisActivity, new AddClassDialog.InputDialogListener() {
                @Override
                public void onCancel(AddClassDialog dialog, View contentView, String content) {
                    if (addClassDialog != null) {
                        addClassDialog.dismiss();
                    }
                }

                @Override
                public void onConfirm(AddClassDialog dialog, View contentView, String content) {
                    if (addClassDialog != null) {
                        addClassDialog.dismiss();
                    }
                    // A name of 2 to 10 chars (String.length, UTF-16 units) is sent: "ab" passes,
                    // while "a" or an 11-char name opens the invalid-name dialog. A sent name is
                    // posted to classCreateUrl with the tag "tag_add_class", which is index 4 in
                    // onSuccess.
                    if (!StringUtils.isEmpty(content) && content.length() >= 2 && content.length() <= 10) {
                        sendRequest(classCreateUrl, new String[]{"name"}, new String[]{content}, "tag_add_class", thisActivity);
                    } else {
                        showInvalidClassNameDialog();
                    }
                }
            });
        }

        // Not shown once the activity is finishing.
        if (addClassDialog != null && !isFinishing()) {
            if (isNeedReset)
                addClassDialog.setInputText("");
            addClassDialog.show();
        }
    }

    private void showInvalidClassNameDialog() {
        if (invalidClassNameDialog == null) {
            // Not cancelable, and only the positive button is labeled; confirming reopens the
            // add-class dialog without clearing the input.
            invalidClassNameDialog = new CommonDialog.Builder(thisActivity).setCancelable(false)
                    .setPositiveText(getResources().getString(R.string.dialog_confirm))
                    .setMessage(getResources().getString(R.string.invalid_class_name))
                    .create(new CommonDialog.ButtonListener() {
                        @Override
                        public void onNegativeClick(View contentView, CommonDialog dialog) {
                            if (invalidClassNameDialog != null) {
                                invalidClassNameDialog.dismiss();
                            }
                        }

                        @Override
                        public void onPositiveClick(View contentView, CommonDialog dialog) {
                            if (invalidClassNameDialog != null) {
                                invalidClassNameDialog.dismiss();
                            }
                            showAddClassDialog(false);
                        }
                    });
        }
        if (invalidClassNameDialog != null && !isFinishing())
            invalidClassNameDialog.show();
    }

    private void clearCache() {
        // An empty size string means there is nothing to clear, so a toast is shown and no dialog
        // appears; otherwise the size is put into the confirm message.
        final String cacheSize = CacheUtils.getTotalCacheSize();
        if (TextUtils.isEmpty(cacheSize)) {
            ToastUtils.showToast("没有可清除的缓存");
            return;
        }
        new CommonDialog.Builder(thisActivity)
                .setNegativeText(getResources().getString(R.string.dialog_cancel))
                .setPositiveText(getResources().getString(R.string.dialog_confirm))
                .setMessage(String.format(getResources().getString(R.string.user_clean_hint_text), cacheSize))
                .create(new CommonDialog.ButtonListener() {
                    @Override
                    public void onNegativeClick(View contentView, CommonDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositiveClick(View contentView, CommonDialog dialog) {
                        // Deletion runs on a background thread while the dialog is dismissed at
                        // once, without waiting for it to finish.
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the three app storage directories, the internal and
                                // external caches, and the two WebView databases, in that order.
                                CacheUtils.clearDirectory(StoragePaths.PACKAGE_DIR);
                                CacheUtils.clearDirectory(StoragePaths.AUDIO_DIR);
                                CacheUtils.clearDirectory(StoragePaths.TEMP_DIR);
                                CacheUtils.clearCache();
                                CacheUtils.clearExternalCache();
                                CacheUtils.deleteDatabase("webview.db");
                                CacheUtils.deleteDatabase("webviewCache.db");
                                ToastUtils.showToast(getResources().getString(R.string.user_clean_hint));
                                MobclickAgent.onEvent(thisActivity, "sy_1_47");
                            }
                        });
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onSuccess(final String response, String urlFrag) {
        // The tag's position in this list chooses the case, e.g. "crm/getClassList" gives 2 and
        // any unlisted tag gives -1, which falls to default; the list order must match the case
        // numbers.
        int requestCode = Arrays.asList("account/logout", "wr/getscantestnum", "crm/getClassList", "app/checkupdate", "tag_add_class").indexOf(urlFrag);
        switch (requestCode) {
            //登出
            case 0:
                LoginHelper.logout(thisActivity);
                break;
            //更新考试，扫描数量
            case 1:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString yields an empty string for a missing field, which leaves the count
                    // text blank.
                    tvExamNum.setText(jsonObject.optString("testNum"));
                    tvSheetNum.setText(jsonObject.optString("scanNum"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            //获取班级列表
            case 2:
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The class list response is saved on a background thread, away from the
                        // callback.
                        LoginHelper.saveStudentInfo(response);
                    }
                });
                break;
            //版本更新检测
            case 3:
                if (StringUtils.isNotEmpty(response)) {
                    // A new response replaces the held reference, and only the latest one is
                    // dismissed in onDestroy.
                    updateTask = new UpdateUtils(thisActivity, response);
                }
                break;
            //添加班级成功后跳转
            case 4:
                //跳转
                Intent intent = new Intent(thisActivity, ClassManageH5Activity.class);
                // After a class is created, the class management page is opened.
                intent.putExtra("page_type", "page_class_manage");
                startActivity(intent);
                //刷新页面
                SpUtils.putBoolean("sp_exam_page_changed", true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure2(String errorMessage, String urlFrag, String msgCode) {
        // This list differs from onSuccess's list: "app/checkupdate" is 1 here, and failures of
        // any other tag, including "tag_add_class" at index 2, do nothing.
        int code = Arrays.asList("account/logout", "app/checkupdate", "tag_add_class").indexOf(urlFrag);
        switch (code) {
            //登出
            case 0:
                LoginHelper.logout(thisActivity);
                break;
            //版本更新检查
            case 1:
                LogUtils.i(className, "check update failed!");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // parseActivityResult returns null when the request code is not a zxing scan, and those
        // results go to the base class; a scan with no contents is treated as cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                Log.d("MainActivity", "Scanned");
                Toast.makeText(this, "Scanned: " + result.getContents(), Toast.LENGTH_LONG).show();
            } else {
                Log.d("MainActivity", "Cancelled scan");
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //双击退出APP
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms exit: a second press 1500 ms after the first finishes
        // the activity, while one 2500 ms later shows the toast again and restarts the window.
        // Other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                ToastUtils.showToast(getResources().getString(R.string.exit_double_click));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                // The app is marked as not running before the activity finishes.
                MyApplication.getInstance().setAppRunning(false);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The update task and held dialogs are dismissed and cleared before super.onDestroy, and
        // the receivers are unregistered after it; each null check covers a dialog that was never
        // created.
        if (updateTask != null) {
            updateTask.dismiss();
            updateTask = null;
        }

        if (addClassDialog != null) {
            addClassDialog.dismiss();
            addClassDialog = null;
        }

        if (invalidClassNameDialog != null) {
            invalidClassNameDialog.dismiss();
            invalidClassNameDialog = null;
        }

        if (scanPermissionDialog != null) {
            scanPermissionDialog.dismiss();
            scanPermissionDialog = null;
        }

        if (playerScanPermissionDialog != null) {
            playerScanPermissionDialog.dismiss();
            playerScanPermissionDialog = null;
        }

        super.onDestroy();
        if (userNameReceiver != null) {
            unregisterReceiver(userNameReceiver);
        }

        if (studentAddReceiver != null) {
            unregisterReceiver(studentAddReceiver);
        }

    }
}

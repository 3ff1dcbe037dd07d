/*
 * Runs the exam home screen: a ViewPager of exam-list and optional listening-and-speaking
 * fragments under a MagicIndicator title bar, plus a left SlidingMenu with profile, download,
 * cache, invite, help, about, call, class, PDF and logout entries. onCreate keeps the screen only
 * for students and sends any other identity to ExamMainNewActivity. Setup runs initViews to build
 * the menu, views, tabs, pages and header, then initData3 for requests, receivers and the guide
 * page. Each request is posted with its path as tag, and onSuccess and onFailure2 switch on that
 * tag. Shared preferences carry profile strings and feature flags between this screen and others.
 */
package com.lanvifen.scansheet.activity.exam;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.CommonWebH5Activity;
import com.lanvifen.scansheet.activity.DownloadActivity;
import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.login.UserIdentity;
import com.lanvifen.scansheet.activity.pdfshow.PdfLIstActivity;
import com.lanvifen.scansheet.activity.usercenter.ClassManageH5Activity;
import com.lanvifen.scansheet.activity.usercenter.StudentInfoActivity;
import com.lanvifen.scansheet.activity.usercenter.UserInformationActivity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.fragment.adapter.MyFragmentAdapter;
import com.lanvifen.scansheet.fragment.exam.StudentExamListFragment;
import com.lanvifen.scansheet.fragment.exam.StudentListeningAndSpeakingFragment;
import com.lanvifen.scansheet.fragment.exam.TeacherExamListFragment;
import com.lanvifen.scansheet.fragment.exam.TeacherListeningAndSpeakingFragment;
import com.lanvifen.scansheet.fragment.exam.UncertifiedUserFragment;
import com.lanvifen.scansheet.greendao.entity.DownAudioEntity;
import com.lanvifen.scansheet.greendao.manager.DownAudioManager;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.AppInfoUtils;
import com.lanvifen.scansheet.utils.CacheUtils;
import com.lanvifen.scansheet.utils.DisplayUtils;
import com.lanvifen.scansheet.utils.EyeProtectionViewUtils;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.utils.UpdateUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for every bound view and toolbar icon, and ResultListener for
 * the replies to the requests it posts. Both dispatch by switch, one on the view id and the other
 * on the request tag.
 */
public class ExamMainActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {

    /**
     * Left drawer built in initSlidingMenu. The user-info icon toggles it, and so does
     * closeMenuDelayed after a menu action.
     */
    private SlidingMenu slidingMenu;
    private ImageView helpIcon, userInfoIcon, cameraIcon;
    /**
     * Stays null unless the identity is teacher or station master, so onResume and
     * onActivityResult check it before forwarding to it.
     */
    private TeacherExamListFragment teacherExamFragment; //教师考试列表
    /**
     * Holds the UpdateUtils built from a non-empty app/checkupdate reply, so onDestroy can dismiss
     * its dialogs and drop it.
     */
    private UpdateUtils pendingPopup;   // 升级提示
    /**
     * Both are registered only in initData3. onDestroy unregisters whichever is non-null, so a run
     * that never registered them skips that step.
     */
    private BroadcastReceiver studentAddReceiver, nameRefreshReceiver;

    private RelativeLayout teacherLayout;
    private ImageView avatarIcon;
    private TextView nameText, schoolText;
    private TextView examNumText, sheetNumText;

    private RelativeLayout studentLayout;
    private TextView studentNameText, studentExamNoText, studentSchoolText, studentClassText;
    private TextView classInfoText, downloadButton, clearButton, inviteButton, helpButton, aboutButton, callButton, pdfOpenText, exitButton;
    private View pdfLineView;

    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Pages handed to MyFragmentAdapter, in the same order as the indicator titles, so tab index
     * and page index line up.
     */
    private ArrayList<Fragment> fragments;

    // 学生布局
    private StudentExamListFragment studentExamFragment;
    private ImageView studentIcon;
    private View editInfoStudentView;
    private View editInfoTeacherView;
    // 听说读
    private TeacherListeningAndSpeakingFragment teacherSpeakFragment;
    private StudentListeningAndSpeakingFragment studentSpeakFragment;
    private RelativeLayout mainLayout;
    private RelativeLayout titleBarLayout;
    /**
     * Request code for StudentInfoActivity; onActivityResult matches it to refresh the red-dot
     * hints.
     */
    private final int studentInfoRequestCode = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the session as logged in before the identity branch, so the flag is set even when
        // this screen redirects at once.
        SpUtils.putBoolean("sp_is_logined", true);

        // Clears any page-changed flag left by an earlier run, so onResume only reloads after
        // something sets it while this screen is alive.
        SpUtils.putBoolean("sp_exam_page_changed", false);

        // Only students stay here. Any other identity starts ExamMainNewActivity with no
        // transition animation and finishes this one, so no views, receivers or requests are set
        // up for it.
        if (UserIdentityHelper.isStudent()) {
            setContentView(R.layout.activity_exam_main);
            // initViews must run first, because initData3 uses inviteButton and nameText, which
            // bindViews assigns.
            initViews();
            initData3();
        } else {
            startActivity(new Intent(this, ExamMainNewActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Starts the data work for the screen. It fetches the class list, which onSuccess saves off
     * the main thread, and registers two receivers that onDestroy later unregisters. It also runs
     * the update check and the speech-config request, shows the invite entry for station masters,
     * and may open a guide page once.
     */
    private void initData3() {
        postWithProgressAndError("crm/getClassList", new String[]{}, new String[]{}, "crm/getClassList", this, false, false);
        // Fetches the class list again whenever a filter_student_add broadcast arrives. The reply
        // takes the same crm/getClassList branch in onSuccess as the first request.
        studentAddReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                postWithProgressAndError("crm/getClassList", new String[]{}, new String[]{}, "crm/getClassList", ExamMainActivity.this, false, false);
            }
        };
        IntentFilter addIntentFilter = new IntentFilter("filter_student_add");
        registerReceiver(studentAddReceiver, addIntentFilter);

        // Refreshes only the teacher header name from the stored real name; the student header
        // text is left untouched.
        nameRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                nameText.setText(SpUtils.getString2("sp_user_real_name", ""));
            }
        };
        IntentFilter nameRefreshIntentFilter = new IntentFilter("filter_user_name_refresh");
        registerReceiver(nameRefreshReceiver, nameRefreshIntentFilter);
        checkUpdate();
        loadSpeechConfig();
        // Only STATION_MASTER gets the invite entry made visible here; other identities keep the
        // visibility the layout gave it.
        if (UserIdentityHelper.getUserIdentity() == UserIdentity.STATION_MASTER) {
            inviteButton.setVisibility(View.VISIBLE);
        }

        // The guide flag defaults to true and is set to false right after either guide starts, so
        // a teacher sees it at most once until the preference is reset. Guide 1016 is chosen when
        // the speaking flag is "1", and guide 1005 otherwise.
        if (SpUtils.getBoolean2("sp_guide_exam_list", true) && UserIdentityHelper.isTeacher()) {
            // 教师
            if (TextUtils.equals("1", SpUtils.getString2("sp_user_listenspeakopen", "0"))) {
                GuideActivity.startGuidePage(activity, 1016);
                SpUtils.putBoolean("sp_guide_exam_list", false);
            } else {
                GuideActivity.startGuidePage(activity, 1005);
                SpUtils.putBoolean("sp_guide_exam_list", false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only after some screen has set sp_exam_page_changed. It asks the teacher exam
        // fragment, if one exists, to reload through onPrepared2, then clears the flag so each
        // change triggers a single reload.
        if (SpUtils.getBoolean2("sp_exam_page_changed", false)) {
            if (teacherExamFragment != null) {
                teacherExamFragment.onPrepared2();
            }
            SpUtils.putBoolean("sp_exam_page_changed", false);
        }
    }

    /**
     * Sends the stored speaking switch, which defaults to "0", to ls/speechconf. onSuccess then
     * stores the android_conf part of the reply and applies it.
     */
    private void loadSpeechConfig() {
        String listenSpeakOpen = SpUtils.getString2("sp_user_listenspeakopen", "0");
        postWithProgressAndError("ls/speechconf", new String[]{"listenSpeakOpen"}, new String[]{listenSpeakOpen}, "ls/speechconf", this, false, false);
    }

    /**
     * Skips the request only when the stored last-check value equals today formatted as
     * yyyy-MM-dd. An empty or different value sends app/checkupdate, whose reply is handled under
     * the same tag.
     */
    private void checkUpdate() {
        String checkTime = SpUtils.getString2("sp_update_latest_check", "");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String nowTime = dateFormat.format(new Date());
        LogUtils.debug(TAG, "checkTime===>" + checkTime + " nowTime===>" + nowTime);
        if (StringUtils.isEmpty(checkTime) || !checkTime.equals(nowTime)) {
            // Channel, version code and version name go out as parallel name and value arrays, so
            // the int version code is turned into a String first.
            String channel = AppInfoUtils.getMetaData("UMENG_CHANNEL");
            int versionCode = AppInfoUtils.getVersionCode();
            String versionName = AppInfoUtils.getVersionName();
            postData("app/checkupdate", new String[]{"channel", "versionCode", "versionName"}, new String[]{channel, String.valueOf(versionCode), versionName}, "app/checkupdate", this);
        }
    }

    /**
     * Builds the visible screen in a fixed order. The menu is attached before bindViews so views
     * added by setMenu can be found, titles are chosen before pages, and the header branch at the
     * end needs every field bindViews fills. Identity and the speaking flag "1" decide both the
     * titles and the fragments, which keeps the tab and page counts equal.
     */
    private void initViews() {
        this.initSlidingMenu();
        this.bindViews();
        userInfoIcon = (ImageView) findViewById(R.id.iv_user_info);
        cameraIcon = (ImageView) findViewById(R.id.iv_user_camera);
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) findViewById(R.id.vp_exam_main);
        helpIcon = (ImageView) findViewById(R.id.iv_user_help);
        titleBarLayout = (RelativeLayout) findViewById(R.id.rl_title_bar);
        mainLayout = (RelativeLayout) findViewById(R.id.rl_main_layout);
        helpIcon.setOnClickListener(this);
        userInfoIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);

        // Read once, so the tab titles and the speaking pages below key off the same value and
        // cannot disagree within one setup.
        String listenSpeakOpen = SpUtils.getString2("sp_user_listenspeakopen", "0");
        // 创建指示器及其数据
        UserIdentity identity = UserIdentityHelper.getUserIdentity();
        List<String> titles = new ArrayList<>();
        // UNKNOWN gets a single tab. Any other identity gets the exam-list tab, plus a speaking
        // tab when the flag is "1". With one title, getIndicator returns null, so no underline is
        // drawn.
        if (identity == UserIdentity.UNKNOWN) {
            titles.add("首页");
        } else {
            titles.add("考试列表");
            if (TextUtils.equals("1", listenSpeakOpen)) {
                titles.add("智能听说");
            }
        }
        this.setupIndicator(titles);

        // 创建Fragment

        fragments = new ArrayList<>();

        // Pages are built for three cases: students, teachers or station masters, and everyone
        // else. A speaking page is added only when the flag is "1", matching the titles. For
        // example, a student with flag "1" gets two titles and the pages StudentExamListFragment
        // and StudentListeningAndSpeakingFragment.
        if (identity == UserIdentity.STUDENT) {
            // 学生
            studentExamFragment = new StudentExamListFragment();
            fragments.add(studentExamFragment);
            if (TextUtils.equals("1", listenSpeakOpen)) {
                studentSpeakFragment = new StudentListeningAndSpeakingFragment();
                // The listener cross-fades the camera and help icons as the speaking page scrolls,
                // and keeps exactly one of them enabled and clickable.
                studentSpeakFragment.setScrollListener(new StudentListeningAndSpeakingFragment.ScrollListener() {
                    @Override
                    public void setBarColor(int position, int offset, float a) {
                        // The two alphas move in opposite directions. With a = 100 the camera
                        // drawable gets 155 and help gets 100; a / 255 is about 0.39, below 0.5,
                        // so the camera stays active and help is disabled. With a = 200 the camera
                        // gets 55 and help 200; the ratio is about 0.78, so help becomes the
                        // active icon.
                        cameraIcon.getDrawable().setAlpha((int) (255 - a));
                        helpIcon.getDrawable().setAlpha((int) a);
                        if (a / 255 < 0.5f) {
                            cameraIcon.setEnabled(true);
                            cameraIcon.setClickable(true);
                            helpIcon.setEnabled(false);
                            helpIcon.setClickable(false);
                        } else {
                            cameraIcon.setEnabled(false);
                            cameraIcon.setClickable(false);
                            helpIcon.setEnabled(true);
                            helpIcon.setClickable(true);
                        }
                    }

                    @Override
                    public void onEmptyChanged(boolean isEmpty) {

                        // Snaps to the two end states without fading. A non-empty list leaves only
                        // the camera visible and clickable, and an empty list leaves only help.
                        if (!isEmpty) {
                            cameraIcon.getDrawable().setAlpha(255);
                            helpIcon.getDrawable().setAlpha(0);
                            cameraIcon.setEnabled(true);
                            cameraIcon.setClickable(true);
                            helpIcon.setEnabled(false);
                            helpIcon.setClickable(false);
                        } else {
                            cameraIcon.getDrawable().setAlpha(0);
                            helpIcon.getDrawable().setAlpha(255);
                            cameraIcon.setEnabled(false);
                            cameraIcon.setClickable(false);
                            helpIcon.setEnabled(true);
                            helpIcon.setClickable(true);
                        }
                    }
                });
                fragments.add(studentSpeakFragment);
            }
        } else if (identity == UserIdentity.TEACHER || identity == UserIdentity.STATION_MASTER) {
            teacherExamFragment = new TeacherExamListFragment();
            fragments.add(teacherExamFragment);
            if (TextUtils.equals("1", listenSpeakOpen)) {
                // 听说
                cameraIcon.getDrawable().setAlpha(255);
                // The camera drawable is set fully opaque whether or not the speaking page is
                // added.
                teacherSpeakFragment = new TeacherListeningAndSpeakingFragment();
                fragments.add(teacherSpeakFragment);
            } else {
                //普通按钮
                cameraIcon.getDrawable().setAlpha(255);
            }
        } else {
            // 未认证
            Fragment uncertifiedUserFragment = new UncertifiedUserFragment();
            // Covers UNKNOWN and any identity not matched above, with a single page.
            fragments.add(uncertifiedUserFragment);
        }

        // 设置适配器
        MyFragmentAdapter fragmentAdapter = new MyFragmentAdapter(getSupportFragmentManager(), fragments);
        // ViewPagerHelper.bind sends page scroll and selection to the indicator, and each title
        // view's click calls setCurrentItem, so pager and tabs stay in sync both ways.
        viewPager.setAdapter(fragmentAdapter);
        // 将指示器和新控件绑定
        ViewPagerHelper.bind(magicIndicator, viewPager); // 将ViewPager和指示器关联到一起
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // At most two pages exist, so only positions 0 and 1 are handled. Page 0 hides
                // both toolbar icons. Page 1 shows the camera, keeps help hidden and leaves the
                // fading and enabling to the speaking page's scroll listener. Each switch also
                // logs one analytics event, with the student or the teacher id picked by identity.
                if (position == 0) {
                    cameraIcon.setVisibility(View.GONE);
                    helpIcon.setVisibility(View.GONE);
                    if (UserIdentityHelper.isStudent()) {
                        MobclickAgent.onEvent(activity, "syxs_2_2");
                    } else {
                        MobclickAgent.onEvent(activity, "syls_2_2");
                    }
                } else if (position == 1) {
                    cameraIcon.setVisibility(View.VISIBLE);
                    if (UserIdentityHelper.isStudent()) {
                        helpIcon.setVisibility(View.GONE);
                    } else {
                        helpIcon.setVisibility(View.GONE);
                    }
                    if (UserIdentityHelper.isStudent()) {
                        MobclickAgent.onEvent(activity, "syxs_2_1");
                    } else {
                        MobclickAgent.onEvent(activity, "syls_2_1");
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Hidden first, then made visible only in the teacher and station-master branch below.
        pdfOpenText.setVisibility(View.GONE);
        // The header follows the same identity split as the pages. Students get a transparent bar
        // over the camera background and their stored profile texts. Teachers and station masters
        // get the blue bar, their own header and the PDF entry. Everyone else gets the student
        // header cut down to a default icon and a fixed label.
        if (identity == UserIdentity.STUDENT) {
            // 学生
            titleBarLayout.setBackgroundColor(Color.TRANSPARENT);
            mainLayout.setBackgroundResource(R.drawable.ic_camera_bg_image);
            updateRedPoint();
            studentLayout.setVisibility(View.VISIBLE);
            teacherLayout.setVisibility(View.GONE);
            pdfLineView.setVisibility(View.GONE);
            studentNameText.setText(SpUtils.getString2("sp_user_real_name", ""));
            studentSchoolText.setText(SpUtils.getString2("sp_user_school", ""));
            studentExamNoText.setText("双语考号: " + SpUtils.getString2("sp_user_name", ""));
            // Grade name and class name are joined with no separator between them.
            studentClassText.setText(SpUtils.getString2("sp_user_grade_name", "") + SpUtils.getString2("sp_user_class_name", ""));

            classInfoText.setVisibility(View.GONE);
            // The eye-protection overlay is turned on only when the stored switch is true and the
            // identity check also reports a student.
            if (SpUtils.getBoolean2("sp_eye_protect_open", false) && UserIdentityHelper.isStudent()) {
                EyeProtectionViewUtils.setEyeProtection(this, true);
            }

        } else if (identity == UserIdentity.TEACHER || identity == UserIdentity.STATION_MASTER) {
            // 老师
            titleBarLayout.setBackgroundResource(R.color.bg_blue_color);
            studentLayout.setVisibility(View.GONE);
            teacherLayout.setVisibility(View.VISIBLE);

            pdfOpenText.setVisibility(View.VISIBLE);
            pdfLineView.setVisibility(View.VISIBLE);
            nameText.setText(SpUtils.getString2("sp_user_real_name", ""));
            schoolText.setText(SpUtils.getString2("sp_user_school", ""));
        } else {
            // 未认证
            titleBarLayout.setBackgroundResource(R.color.bg_blue_color);
            studentLayout.setVisibility(View.VISIBLE);
            studentIcon.setImageResource(R.drawable.default_icon);
            teacherLayout.setVisibility(View.GONE);
            classInfoText.setVisibility(View.GONE);
            pdfLineView.setVisibility(View.GONE);

            studentNameText.setText("未认证用户");
            studentSchoolText.setVisibility(View.GONE);
            studentExamNoText.setVisibility(View.GONE);
            studentClassText.setVisibility(View.GONE);
            editInfoStudentView.setVisibility(View.GONE);
            // Looked up directly, because bindViews keeps no field for this divider.
            findViewById(R.id.view_stu_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Finds the teacher header, student header and menu entries, and sends every click to onClick.
     * These fields are used later without null checks, so each id must exist in the window once
     * the sliding menu is attached.
     */
    private void bindViews() {
//        教师端
        avatarIcon = (ImageView) findViewById(R.id.img_icon);
        nameText = (TextView) findViewById(R.id.tv_name);
        schoolText = (TextView) findViewById(R.id.tv_school);
        examNumText = (TextView) findViewById(R.id.tv_exam_num);
        sheetNumText = (TextView) findViewById(R.id.tv_sheet_num);
        teacherLayout = (RelativeLayout) findViewById(R.id.ll_teacher);

//        学生端
        studentIcon = (ImageView) findViewById(R.id.img_icon_student);
        studentNameText = (TextView) findViewById(R.id.tv_student_name);
        studentExamNoText = (TextView) findViewById(R.id.tv_student_name_kaohao);
        studentSchoolText = (TextView) findViewById(R.id.tv_student_school);
        studentClassText = (TextView) findViewById(R.id.tv_student_class);
        studentLayout = (RelativeLayout) findViewById(R.id.ll_student);
        editInfoStudentView = findViewById(R.id.ll_edit_info_stu);
        editInfoTeacherView = findViewById(R.id.ll_edit_info_tea);

        classInfoText = (TextView) findViewById(R.id.tv_class_info);
        downloadButton = (TextView) findViewById(R.id.tv_center_download);
        clearButton = (TextView) findViewById(R.id.tv_center_clear);
        inviteButton = (TextView) findViewById(R.id.tv_center_invite);
        helpButton = (TextView) findViewById(R.id.tv_center_help);
        aboutButton = (TextView) findViewById(R.id.tv_center_about);
        callButton = (TextView) findViewById(R.id.tv_center_call);
        pdfOpenText = (TextView) findViewById(R.id.tv_pdf_open);
        pdfLineView = findViewById(R.id.view_pdf_line);
        exitButton = (TextView) findViewById(R.id.tv_exit);

        //控制ui
        avatarIcon.setOnClickListener(this);
        nameText.setOnClickListener(this);
        schoolText.setOnClickListener(this);
        studentIcon.setOnClickListener(this);
        studentNameText.setOnClickListener(this);
        classInfoText.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        pdfOpenText.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        editInfoStudentView.setOnClickListener(this);
        editInfoTeacherView.setOnClickListener(this);
    }

    /**
     * 创建指示器title
     */
    private void setupIndicator(final List<String> titles) {

        // 配置指示器
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // Adjust mode spreads the titles evenly across the indicator width instead of making them
        // scroll.
        commonNavigator.setAdjustMode(true);

        // 指示器适配器
        CommonNavigatorAdapter adapter = new CommonNavigatorAdapter() {


            @Override
            public int getCount() {
                // getCount accepts a null list and reports zero titles for it.
                if (titles == null) {
                    return 0;
                }
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView simplePagerTitleView = new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView(context);
                // Unselected titles use a light blue and the selected one is white. The index
                // captured for each title is the page its click jumps to.
                simplePagerTitleView.setNormalColor(Color.parseColor("#D7E9FE"));
                simplePagerTitleView.setSelectedColor(Color.WHITE);
                simplePagerTitleView.setTextSize(18);
                simplePagerTitleView.setText(titles.get(index));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(index);
                    }
                });
                return simplePagerTitleView;

            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // A single tab gets no indicator line; returning null leaves the navigator without
                // one.
                if (titles.size() == 1) {
                    return null;
                }
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // All indicator sizes come from dimension resources turned into pixels, so the
                // line scales with screen density.
                indicator.setXOffset(getResources().getDimensionPixelSize(R.dimen.m24dp));
                indicator.setMode(2);
                indicator.setRoundRadius(getResources().getDimensionPixelSize(R.dimen.m1sp));
                indicator.setLineHeight(getResources().getDimensionPixelSize(R.dimen.m2dp));
                indicator.setLineWidth(getResources().getDimensionPixelSize(R.dimen.m19dp));
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        };
        commonNavigator.setAdapter(adapter);
        magicIndicator.setNavigator(commonNavigator);
    }

    /**
     * 初始化SlidingMenu
     */
    private void initSlidingMenu() {
        // Configures the left drawer, attaches it to this activity and inflates layout_menu_left
        // as its menu.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(0);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shape_menu_shadow);
        // The behind offset keeps a quarter of the screen showing. On a 1080-pixel-wide screen
        // that leaves 270 pixels of content visible, so the menu is 810 pixels wide.
        slidingMenu.setBehindOffset(DisplayUtils.getScreenWidth() / 4);
        slidingMenu.setFadeEnabled(true);
        slidingMenu.setFadeDegree(0.35F);
        slidingMenu.setOffsetFadeDegree(0.6f);
        slidingMenu.attachToActivity(this, 1);
        slidingMenu.setSlidingEnabled(true);
        slidingMenu.setMenu(R.layout.layout_menu_left);

        // When isTeacher is true, each opening refreshes the exam and sheet counts through
        // wr/getscantestnum, and onSuccess writes them into the two count texts. For an unknown
        // identity it only logs an analytics event.
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                if (UserIdentityHelper.isTeacher()) { // 刷新数据
                    postWithProgressAndError("wr/getscantestnum", new String[]{}, new String[]{}, "wr/getscantestnum", ExamMainActivity.this, false, false);
                }
                if (UserIdentityHelper.isUnknown()) {
                    MobclickAgent.onEvent(getApplicationContext(), "sy_2_16");
                }
            }
        });
    }

    /**
     * Shows both red dots while the per-user hint flag is true and no phone number is stored, and
     * hides both otherwise. The flag defaults to true, and its key ends with the stored user id,
     * so user id "42" reads sp_stu_phone_bind_hint42. It runs at setup and again after
     * StudentInfoActivity returns, so changes made there show up.
     */
    private void updateRedPoint() {
        if (SpUtils.getBoolean2("sp_stu_phone_bind_hint" + SpUtils.getString2("sp_user_id", ""), true) && SpUtils.getString2("sp_user_phone", "").equals("")) {
            // 编辑按钮和头像的小红点显示
            findViewById(R.id.view_edit_red_point_stu).setVisibility(View.VISIBLE);
            findViewById(R.id.view_user_red_point).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.view_edit_red_point_stu).setVisibility(View.GONE);
            findViewById(R.id.view_user_red_point).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        // Dispatches on view id. Menu entries that open another screen call closeMenuDelayed
        // afterwards; the PDF entry, cache clearing and the toolbar icons do not.
        switch (view.getId()) {
            case R.id.iv_user_info:
                slidingMenu.toggle();
                break;

            case R.id.img_icon:
            case R.id.img_icon_student:
            case R.id.tv_name:
            case R.id.tv_school:
            case R.id.tv_student_name:
            case R.id.ll_edit_info_stu:
            case R.id.ll_edit_info_tea:
                // Profile views do nothing for an UNKNOWN identity. Otherwise openUserInfo picks
                // the screen by identity.
                if (UserIdentityHelper.getUserIdentity() != UserIdentity.UNKNOWN) {
                    openUserInfo();
                    closeMenuDelayed();
                }
                break;
            case R.id.iv_user_camera:
                if (!UserIdentityHelper.isStudent()) {
                    MobclickAgent.onEvent(activity, "syls_2_58");
                }
                openScan();
                break;
            case R.id.iv_user_help:
                openHelp();
                break;
            // Each of these menu entries logs one identity-specific analytics event (student,
            // unknown or any other) and one shared event before it acts.
            case R.id.tv_center_download: {
                UserIdentity identity = UserIdentityHelper.getUserIdentity();
                if (identity == UserIdentity.STUDENT) {
                    MobclickAgent.onEvent(activity, "syxs_2_62");
                } else if (identity == UserIdentity.UNKNOWN) {
                    MobclickAgent.onEvent(activity, "sy_2_27");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_125");
                }
                MobclickAgent.onEvent(activity, "sy_1_64");
                startActivity(new Intent(activity, DownloadActivity.class));
                closeMenuDelayed();
                break;
            }
            case R.id.tv_center_clear: {
                UserIdentity identity = UserIdentityHelper.getUserIdentity();
                if (identity == UserIdentity.STUDENT) {
                    MobclickAgent.onEvent(activity, "syxs_2_65");
                } else if (identity == UserIdentity.UNKNOWN) {
                    MobclickAgent.onEvent(activity, "sy_2_28");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_128");
                }
                MobclickAgent.onEvent(activity, "sy_1_46");
                // clearCache shows its own dialog and does not toggle the menu.
                clearCache();
                break;
            }
            case R.id.tv_center_invite: {
                MobclickAgent.onEvent(activity, "sy_1_81");
                Intent intent = new Intent(activity, CommonWebH5Activity.class);
                // CommonWebH5Activity chooses its page from the common_web_type extra.
                intent.putExtra("common_web_type", "page_user_center_invite_code");
                startActivity(intent);
                closeMenuDelayed();
                break;
            }
            case R.id.tv_center_help: {
                if (UserIdentityHelper.isStudent()) {
                    MobclickAgent.onEvent(activity, "syxs_2_66");
                }
                if (UserIdentityHelper.isUnknown()) {
                    MobclickAgent.onEvent(activity, "sy_2_29");
                }
                MobclickAgent.onEvent(activity, "sy_1_34");
                Intent intent = new Intent(activity, CommonWebH5Activity.class);
                intent.putExtra("common_web_type", "page_user_center_help");
                startActivity(intent);
                closeMenuDelayed();
                break;
            }
            case R.id.tv_center_about: {
                UserIdentity identity = UserIdentityHelper.getUserIdentity();
                if (identity == UserIdentity.STUDENT) {
                    MobclickAgent.onEvent(activity, "syxs_2_67");
                } else if (identity == UserIdentity.UNKNOWN) {
                    MobclickAgent.onEvent(activity, "sy_2_30");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_129");
                }
                MobclickAgent.onEvent(activity, "sy_1_35");
                Intent intent = new Intent(activity, CommonWebH5Activity.class);
                intent.putExtra("common_web_type", "page_user_center_about");
                startActivity(intent);
                closeMenuDelayed();
                break;
            }
            case R.id.tv_center_call: {
                UserIdentity identity = UserIdentityHelper.getUserIdentity();
                if (identity == UserIdentity.STUDENT) {
                    MobclickAgent.onEvent(activity, "syxs_2_68");
                } else if (identity == UserIdentity.UNKNOWN) {
                    MobclickAgent.onEvent(activity, "sy_2_31");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_130");
                }
                MobclickAgent.onEvent(activity, "sy_1_51");
                LoginHelper.callService(this);
                closeMenuDelayed();
                break;
            }
            case R.id.tv_class_info: {
                MobclickAgent.onEvent(activity, "syls_2_110");
                MobclickAgent.onEvent(activity, "sy_1_48");
                // The class-management page gets a serialized EkwH5OpenViewData with a local title
                // bar and a title but no URL. The page_type extra is added separately.
                EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
                openViewData.localTitleBar = true;
                openViewData.title = "班级管理";
                String openJson = JsonUtils.toJson2(openViewData);
                Bundle parameters = new Bundle();
                parameters.putString("openViewJson", openJson);
                Intent intent = new Intent(activity, ClassManageH5Activity.class);
                intent.putExtras(parameters);
                intent.putExtra("page_type", "page_class_manage");
                startActivity(intent);
                closeMenuDelayed();
                break;
            }
            case R.id.tv_pdf_open:
                startActivity(new Intent(activity, PdfLIstActivity.class));
                break;
            case R.id.tv_exit: {
                // Logout runs only on confirm. The dialog closes right after the request is
                // posted, and onSuccess or onFailure2 then calls LoginHelper.logout either way.
                new CommonDialog.Builder(activity)
                        .setCancelText(getResources().getString(R.string.dialog_cancel))
                        .setConfirmText(getResources().getString(R.string.dialog_confirm))
                        .setMessage(getResources().getString(R.string.user_exit_hint))
                        .setListener(new CommonDialog.ButtonListener() {
                            @Override
                            public void onCancel(View v, CommonDialog dialog) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void onConfirm(View v, CommonDialog dialog) {
                                postWithProgressAndError("account/logout", new String[]{}, new String[]{}, "account/logout", ExamMainActivity.this, false, false);
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }).show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Teachers open UserInformationActivity. Students open StudentInfoActivity for a result, so
     * onActivityResult can refresh the red dots. The two checks are separate ifs, so an identity
     * that matches neither opens nothing.
     */
    private void openUserInfo() {
        if (UserIdentityHelper.isTeacher()) {
            MobclickAgent.onEvent(activity, "syls_2_131");
            MobclickAgent.onEvent(activity, "sy_1_50");
            startActivity(new Intent(activity, UserInformationActivity.class));
        }

        if (UserIdentityHelper.isStudent()) {
            MobclickAgent.onEvent(this, "syxs_2_69");
            startActivityForResult(new Intent(activity, StudentInfoActivity.class), studentInfoRequestCode);
        }
    }

    /**
     * Opens the operating guide in BaseH5Activity. It serializes an EkwH5OpenViewData whose url is
     * the base URL joined with the guide path, with no local title bar, and passes it in the
     * openViewJson extra.
     */
    private void openHelp() {
        // 打开帮助页面
        EkwH5OpenViewData data = new EkwH5OpenViewData();
        data.url = ApiUrls.getBaseUrl() + ApiUrls.operatingGuidePath;
        data.localTitleBar = false;
        String openJson = JsonUtils.toJson2(data);
        Bundle parameters = new Bundle();
        parameters.putString("openViewJson", openJson);
        Intent intent = new Intent(activity, BaseH5Activity.class);
        intent.putExtras(parameters);
        startActivity(intent);
    }

    /**
     * Without camera permission it only asks for it, with request code 3. On grant,
     * onRequestPermissionsResult calls openScan again, which then takes the other branch. With
     * permission, FeatureSwitch chooses between QRScanActivity (scan type 3, clear-top flag) and
     * ScanHelper's camera dialog.
     */
    private void openScan() {
        // 检查是否有相机权限
        MobclickAgent.onEvent(activity, "sy_1_8");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    3);
        } else {
            if (FeatureSwitch.isSupported()) {
                Intent intent = new Intent(activity, QRScanActivity.class);
                intent.putExtra("scan_type", 3);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                ScanHelper.showCameraDialog(activity);
            }
        }
    }

    /**
     * An empty size string means there is nothing to clear, so a toast shows and no dialog opens.
     * Otherwise the confirm dialog puts the size into its message.
     */
    private void clearCache() {
        String cacheSize = CacheUtils.getTotalCacheSize();
        if (TextUtils.isEmpty(cacheSize)) {
            ToastUtils.showToast("没有可清除的缓存");
            return;
        }
        new CommonDialog.Builder(activity)
                .setCancelText(getResources().getString(R.string.dialog_cancel))
                .setConfirmText(getResources().getString(R.string.dialog_confirm))
                .setMessage(String.format(getResources().getString(R.string.user_clean_hint_text), cacheSize))
                .setListener(new CommonDialog.ButtonListener() {
                    @Override
                    public void onCancel(View v, CommonDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(View v, final CommonDialog dialog) {
                        // The deletion runs on a background thread, and the dialog is dismissed at
                        // once without waiting for it to finish.
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                CacheUtils.clearDirectory(StoragePaths.packageDir);
                                CacheUtils.clearDirectory(StoragePaths.audioDir);
                                CacheUtils.clearDirectory(StoragePaths.tempDir);
                                CacheUtils.clearCache();
                                CacheUtils.clearExternalCache();
                                CacheUtils.deleteDatabase("webview.db");
                                CacheUtils.deleteDatabase("webviewCache.db");
                                // Each non-null downloaded-audio record is removed from the local
                                // list and deleted through DownAudioManager; null entries are
                                // skipped.
                                List<DownAudioEntity> list = DownAudioManager.getInstance().findAll();
                                if (StringUtils.isNotEmpty(list)) {
                                    DownAudioEntity entity;
                                    Iterator<DownAudioEntity> it = list.iterator();
                                    while (it.hasNext()) {
                                        entity = it.next();
                                        if (entity != null) {
                                            it.remove();
                                            DownAudioManager.getInstance().delete(entity);
                                        }
                                    }
                                }
                                // The success toast and the analytics event are sent from the
                                // background runnable once every deletion call has returned.
                                ToastUtils.showToast(getResources().getString(R.string.user_clean_hint));
                                MobclickAgent.onEvent(activity, "sy_1_47");
                            }
                        });
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Calls slidingMenu.toggle on the main thread 500 ms after a menu entry has started its
     * screen.
     */
    private void closeMenuDelayed() {
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                slidingMenu.toggle();
            }
        }, 500);
    }

    @Override
    public void onSuccess(final String data, String tag) {
        // Routes each reply by the tag it was posted with, which in this class is always the
        // request path. A tag with no case does nothing.
        switch (tag) {
            // Local logout happens here and also in onFailure2, so the user is signed out whatever
            // the server answers.
            case "account/logout":
                // 登出结果不去处理
                LoginHelper.logout(activity);
                break;
            case "app/checkupdate": // app升级检查结果
                // An empty body creates no UpdateUtils and leaves pendingPopup as it was.
                if (StringUtils.isNotEmpty(data)) {
                    pendingPopup = new UpdateUtils(activity, data);
                }
                break;
            case "wr/getscantestnum": //老师考试数量
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // optString returns an empty string for a missing key, so a reply without
                    // testNum blanks that text instead of failing. Only unparsable JSON reaches
                    // the catch, and then both texts stay unchanged.
                    examNumText.setText(jsonObject.optString("testNum"));
                    sheetNumText.setText(jsonObject.optString("scanNum"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "crm/getClassList": // 班级列表
                // The class list is saved off the main thread; data is final so the runnable can
                // capture it.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        LoginHelper.saveStudentInfo(data);
                    }
                });
                break;
            case "ls/speechconf": // 听说配置
                // Takes the speech object, then android_conf inside it, stores that string and
                // asks the application to apply the speech configuration.
                SpUtils.putString("sp_user_speech", JsonUtils.optJsonString(JsonUtils.optJsonString(data, "speech"), "android_conf"));
                MyApplication.getInstance().applySpeechConfig();
                break;
        }

    }

    @Override
    public void onFailure2(String result, String tag, String errorMsg) {
        // Only a failed logout is handled, by logging out locally; every other failure is ignored
        // here.
        switch (tag) {
            case "account/logout":
                LoginHelper.logout(activity);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Dismisses any pending update dialogs and unregisters the receivers. The null checks
        // matter because a non-student instance finishes without registering either receiver, and
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        super.onDestroy();
        if (pendingPopup != null) {
            pendingPopup.dismissDialogs();
            pendingPopup = null;
        }

        if (nameRefreshReceiver != null) {
            unregisterReceiver(nameRefreshReceiver);
        }

        if (studentAddReceiver != null) {
            unregisterReceiver(studentAddReceiver);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 3 is the camera request from openScan and is handled here without calling super or
        // the fragments. An empty result array, which Android delivers when the request is
        // interrupted, counts as a denial and shows the hint toast.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScan();
            } else {
                ToastUtils.showToastRes(R.string.scan_camera_hint);
            }
            return;
        }
        // Any other code goes to super and then to every non-null fragment the support manager
        // holds, so fragments that asked for a permission through the activity still get the
        // result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the student-info result refreshes the red dots. Every result, whatever its code, is
        // also forwarded to the teacher exam fragment when one exists.
        if (requestCode == studentInfoRequestCode) {
            updateRedPoint();
        }
        if (teacherExamFragment != null) {
            teacherExamFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}

/*
 * Builds a teacher's exam home screen: it requests the first-page data, chooses one of three
 * layouts from the response, and routes taps to further requests or to new screens.
 * requestFirstPage sends "paper/recordfirstpage" using the filter ids in titleInfo. onSuccess
 * parses the reply into homeData and derives teacherType: no data gives the unused layout, exactly
 * two modules give the default layout, and any other count gives the multi-function layout.
 * initViewByType then inflates the matching ViewStub and binds its views from homeData. Every
 * request passes this fragment as listener, so onSuccess and onFailure2 branch on the tag, which
 * the switch cases match against the request path or URL. homeData also supplies testId, paperId
 * and code to later requests.
 */
package com.lanvifen.scansheet.fragment.exam;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.lanvifen.ekwplugins.EkwWebBaseAct;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.ekwpermission.PermissionHelper;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.exam.AllExamActivity;
import com.lanvifen.scansheet.activity.exam.ExamAddClassH5Activity;
import com.lanvifen.scansheet.activity.exam.ExamAudioActivity;
import com.lanvifen.scansheet.activity.exam.ExamClassListH5Activity;
import com.lanvifen.scansheet.activity.exam.ExamMainNewActivity;
import com.lanvifen.scansheet.activity.exam.ScanSheetNewActivity;
import com.lanvifen.scansheet.activity.exam.ScoreClassH5Activity;
import com.lanvifen.scansheet.activity.exam.SelectTermActivity;
import com.lanvifen.scansheet.activity.login.CodeVerifyActivity;
import com.lanvifen.scansheet.activity.pdfshow.PaperResourcesActivity;
import com.lanvifen.scansheet.activity.usercenter.ClassManageH5Activity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.entity.TeacherHomeEntity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.ClickThrottleUtils;
import com.lanvifen.scansheet.utils.DateUtils;
import com.lanvifen.scansheet.utils.DisplayUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.RequestExecutor;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考试模块老师首页
 *
 */
public class TeacherHomeFragment extends BaseFragment implements View.OnClickListener, ResultListener {

    /**
     * Holds one of "teacher_type_unused", "teacher_type_default_fun" or "teacher_type_mul_fun"
     * after the first successful load. It is null before that, and onSuccess sets it to "" when
     * the type changes so the host activity can rebuild.
     */
    private String teacherType; // 老师类型
    /**
     * Bound only in the multi-function branch of initViewByType, together with the other list and
     * refresh views. These fields stay null under the other two layouts, which is why refresh
     * callbacks check refreshLayout for null.
     */
    private RecyclerView examRecyclerView;
    private LinearLayout emptyPageLayout;
    private TextView allExamView;

    /**
     * Inflated root of the fragment. Every findViewById goes through it, including lookups of
     * views that come from ViewStubs inflated later into the same tree.
     */
    private View rootView4;

    /**
     * Shows the failure text from onFailure2, and only when the pull-to-refresh layout exists.
     */
    private TextView refreshView;
    private SwipeToLoadLayout refreshLayout;

    // 只有未开通方案下才有引导 首页对外按钮
    private TextView scanView;

    // 结束考试确认框
    private CommonDialog confirmDialog;

    /**
     * Term switcher at the top, used by the default and multi-function layouts. A tap opens
     * SelectTermActivity with the current titleInfo.
     */
    private TextView termView; // 顶部切换学期

    /**
     * Visible only when the module list contains id 4. checkNewListenRecord uses this visibility
     * as its gate, so the red-dot check runs only while the entry is shown.
     */
    private ImageView listenTrainingIcon;//听说训练入口Icon
    /**
     * Red dot on the listening-speaking entry. The "havenew" reply shows or hides it, and opening
     * the student answer page hides it.
     */
    private ImageView redPointIcon;//听说训练红点

    /**
     * Created and registered on the host activity in initReceiver, and unregistered from the same
     * activity in onDetach.
     */
    private BroadcastReceiver refreshReceiver;

    // 全功能  红点延后展示
    private boolean redPointPending = false;

    /**
     * initViewByType compares module ids against flagThree and flagFour: id 3 reveals the
     * sample-exam entry and id 4 reveals the listening-speaking training entry.
     */
    private final int flagOne = 1;
    private final int flagTwo = 2;
    private final int flagThree = 3;
    private final int flagFour = 4;
    /**
     * Set by setupExamList. The all-exams tap reads it to decide whether to send its analytics
     * event, which is sent only when the list was empty.
     */
    private boolean examListEmpty;
    /**
     * Starts true. refreshEmailBindState re-reads the stored email only while this is true, so a
     * false value sticks until onActivityResult recomputes it without that condition.
     */
    private boolean needBindEmail = true;

    /**
     * Starts as an empty entity so getters called before the first reply do not hit null. The
     * first-page reply replaces it, and a failed parse can set it to null.
     */
    private TeacherHomeEntity homeData = new TeacherHomeEntity();
    /**
     * Supplies yearId, versionId, gradeId and qikanId to every first-page request. The first
     * request sends whatever the empty bean returns, and later ones use the server's titleInfo or
     * the term the user picked.
     */
    private TeacherHomeEntity.TitleInfoBean titleInfo = new TeacherHomeEntity.TitleInfoBean();

    /**
     * 老师类型（扫码按钮的统计用）
     */
    public String onPrepared2() {
        // Returns the same field as getTeacherType: null before the first load, or "" while a type
        // change is handed to the host activity.
        return teacherType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        rootView4 = inflater.inflate(R.layout.fragment_teacher_main, container, false);
        //取默认的学段数据
        requestFirstPage(true);
        // The receiver is set up after the first request is queued. A broadcast arriving before
        // the reply simply queues a second first-page request.
        initReceiver();
        return rootView4;
    }

    /**
     * Clears redPointPending so onResume skips the red-dot check until a new "havenew" reply sets
     * the flag again. The request's tag is its path, which onSuccess and onFailure2 match.
     */
    private void requestFirstPage(boolean showLoading) {
        redPointPending = false;
        requestData("paper/recordfirstpage", new String[]{"yearId", "versionId", "gradeId", "qikanId"},
                new String[]{titleInfo.getYearId(), titleInfo.getVersionId(), titleInfo.getGradeId(), titleInfo.getQikanId()},
                "paper/recordfirstpage", this, showLoading);
    }

    private void initReceiver() {
        // Reads the stored email state once at startup, so needBindEmail is current before any
        // create-exam or resource tap.
        refreshEmailBindState();

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any of the three actions triggers a full reload with the loading indicator
                // shown. The reply then rebuilds or rebinds the layout through onSuccess.
                requestFirstPage(true);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("filter_change_student");
        filter.addAction("filter_pic_corrections_success");
        filter.addAction("filter_exam_changed");
        // Registered on the host activity rather than on a fragment context, so onDetach must
        // unregister it from that same activity.
        activity.registerReceiver(refreshReceiver, filter);
    }

    /**
     * Runs after each successful first-page reply whose type did not change. A ViewStub leaves the
     * hierarchy once inflated, so on later reloads findViewById returns null for it and only the
     * rebinding below runs again.
     */
    private void initViewByType() {
        // 判断是否需要展示引导页
        showGuide();
        // The unused layout offers only the scan button. The cast requires the host to be
        // ExamMainNewActivity, otherwise a ClassCastException is thrown.
        if ("teacher_type_unused".equals(teacherType)) {
            ViewStub vsUnUsed = rootView4.findViewById(R.id.vs_unused);
            if (vsUnUsed != null) {
                vsUnUsed.inflate();
            }

            scanView = rootView4.findViewById(R.id.tvScan);
            scanView.setOnClickListener(this);
            // clearAnimation runs before setScaleOnTouch so the touch scale effect starts from an
            // unanimated view.
            scanView.clearAnimation();

            ButtonScaleUtils.setScaleOnTouch(scanView);
            ((ExamMainNewActivity) activity).showUnlockTip();
        } else if ("teacher_type_default_fun".equals(teacherType)) {
            ViewStub vsDefaultFun = rootView4.findViewById(R.id.vs_default_fun);
            if (vsDefaultFun != null) {
                vsDefaultFun.inflate();
            }

            termView = rootView4.findViewById(R.id.tv_term);
            // The default layout shows the server title and subtitle plus the two sample entries,
            // resource and audio. It has no exam list or refresh views, so those fields stay null.
            termView.setText(homeData.getTitle().getTitle());
            termView.setOnClickListener(this);

            TextView subtitle = rootView4.findViewById(R.id.tv_subtitle);
            subtitle.setText(homeData.getTitle().getSubTitle());

            rootView4.findViewById(R.id.cl_sample_resource).setOnClickListener(this);
            rootView4.findViewById(R.id.cl_sample_audio).setOnClickListener(this);

        } else if ("teacher_type_mul_fun".equals(teacherType)) {
            ViewStub vsMulFun = rootView4.findViewById(R.id.vs_mul_fun);
            if (vsMulFun != null) {
                vsMulFun.inflate();
            }

            // 根据筛选条件切换学期
            termView = rootView4.findViewById(R.id.tv_term);
            // The same title text goes both to the term switcher and to tv_title_term, the
            // collapsed title bar that setupTitleScroll fades in.
            termView.setText(homeData.getTitle().getTitle());
            termView.setOnClickListener(this);

            TextView termText = rootView4.findViewById(R.id.tv_title_term);
            termText.setText(homeData.getTitle().getTitle());

            TextView subtitle = rootView4.findViewById(R.id.tv_subtitle);
            subtitle.setText(homeData.getTitle().getSubTitle());

            examRecyclerView = rootView4.findViewById(R.id.rv_exam_list);
            emptyPageLayout = rootView4.findViewById(R.id.ll_empty_page);
            refreshLayout = rootView4.findViewById(R.id.stl_refresh);
            refreshView = rootView4.findViewById(R.id.tvRefresh);
            allExamView = rootView4.findViewById(R.id.tv_all_exam);
            allExamView.setOnClickListener(this);

            rootView4.findViewById(R.id.iv_sample_resource).setOnClickListener(this);
            rootView4.findViewById(R.id.iv_sample_audio).setOnClickListener(this);

            ImageView examImage = rootView4.findViewById(R.id.iv_sample_exam);
            TextView examText = rootView4.findViewById(R.id.tv_sample_exam);


            listenTrainingIcon = rootView4.findViewById(R.id.iv_heard_training);
            TextView listenTrainingText = rootView4.findViewById(R.id.tv_heard_training);
            redPointIcon = rootView4.findViewById(R.id.item_red_point);

            // Every optional entry is hidden first and only modules present in the reply reveal
            // theirs, so a reload drops entries the server no longer lists. For example, module
            // ids [3, 4] show both entries and start a red-dot check, while [1, 2, 5] show
            // neither.
            examImage.setVisibility(View.GONE);
            examText.setVisibility(View.GONE);
            listenTrainingIcon.setVisibility(View.GONE);
            listenTrainingText.setVisibility(View.GONE);
            redPointIcon.setVisibility(View.GONE);
            for (TeacherHomeEntity.ModuleBean bean : homeData.getModule()) {
                if (flagThree == bean.getId()) {
                    examImage.setOnClickListener(this);
                    examImage.setVisibility(View.VISIBLE);
                    examText.setVisibility(View.VISIBLE);
                } else if (flagFour == bean.getId()) {
                    listenTrainingIcon.setOnClickListener(this);
                    listenTrainingIcon.setVisibility(View.VISIBLE);
                    listenTrainingText.setVisibility(View.VISIBLE);
                    // Called after the icon is made visible because checkNewListenRecord sends its
                    // request only when the icon is VISIBLE.
                    checkNewListenRecord();
                }
            }

            refreshLayout.setOnRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reloads without the loading dialog. onSuccess or onFailure2
                    // for the same tag stop the refreshing state.
                    requestFirstPage(false);
                }
            });
            // Only pull-down refresh is used, and the list is never paged.
            refreshLayout.setLoadMoreEnabled(false);

            setupTitleScroll();
            setupExamList();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        setLoadingMessage("");
        // redPointPending becomes true after each "havenew" reply, so returning to this screen
        // re-queries whether new listening submissions arrived.
        if (redPointPending) {
            checkNewListenRecord();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-checks when a hidden fragment is shown again. checkNewListenRecord does nothing
        // unless the training icon exists and is visible.
        if (!hidden) {
            checkNewListenRecord();
        }
    }

    private void setupTitleScroll() {
        final LinearLayout titleBar = rootView4.findViewById(R.id.ll_title_bar);
        NestedScrollView scrollView = rootView4.findViewById(R.id.swipe_target);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The title bar stays transparent for the first 20dp of scroll and fades in over
                // the next 15dp. If dp2px gives 40px and 30px, scrollY 55 gives alpha (55-40)/30 =
                // 0.5 and scrollY 70 gives 1.0. The status-bar font switches to dark past the
                // threshold and back to light below it, with ImmersionBar re-initialised on every
                // scroll event.
                int shortScroll = DisplayUtils.dp2px(20.0F);
                if (scrollY > shortScroll) { // 超过20dp后标题栏渐显
                    float showDP = (float) (scrollY - shortScroll) / DisplayUtils.dp2px(15.0F);
                    titleBar.setAlpha(showDP);
                    ImmersionBar.with(activity)
                            .statusBarDarkFont(true)
                            .init();
                } else {
                    titleBar.setAlpha(0);
                    ImmersionBar.with(activity)
                            .statusBarDarkFont(false)
                            .init();
                }
            }
        });
    }

    private void setupExamList() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        examRecyclerView.setLayoutManager(linearLayoutManager);
        // With nested scrolling off, the list scrolls as part of the enclosing NestedScrollView
        // instead of handling its own scrolling.
        examRecyclerView.setNestedScrollingEnabled(false);

        final List<TeacherHomeEntity.ExamBean> examList = homeData.getExamList();

        // The all-exams link appears only when the server reports that an exam was created,
        // whether or not the current list is empty.
        if (homeData.isHasCreateExam()) {
            allExamView.setVisibility(View.VISIBLE);
        } else {
            allExamView.setVisibility(View.GONE);
        }

        if (examList != null && !examList.isEmpty()) {
            examListEmpty = false;
            examRecyclerView.setVisibility(View.VISIBLE);
            emptyPageLayout.setVisibility(View.GONE);
            // Each row is one class taking the same exam. The class name and dates come from the
            // row's ExamBean, while the exam name and the ids used on click come from homeData.
            CommonAdapter commonAdapter = new CommonAdapter<TeacherHomeEntity.ExamBean>(activity, R.layout.item_teacher_home_exam_list, examList) {
                @Override
                protected void convert(ViewHolder holder, final TeacherHomeEntity.ExamBean examBean, int position) {
                    holder.setText(R.id.tv_class, examBean.getName());
                    holder.setText(R.id.tv_exam_name, homeData.getTestName());
                    // createDate is rendered as month and day only.
                    holder.setText(R.id.tv_release_time, DateUtils.formatTimestamp(examBean.getCreateDate(), "MM-dd"));
                    View holderView = holder.getConvertView();
                    bindScoreClick(holderView, examBean);
                    TextView entryBtn = holderView.findViewById(R.id.tv_entry);
                    // 初始化
                    entryBtn.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_btn_entry));
                    entryBtn.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                    // The entry action is attached only when the class has at least one test
                    // student. A class with 0 students gets no entry listener from this bind.
                    if (examBean.getTestStudentNum() != 0) {
                        bindEntryClick(entryBtn, examBean);
                    }
                    // Status decides the row content: 1 shows input progress, 2 correction
                    // progress, 3 a completion count with the end-exam button, and 4 an inert
                    // greyed label. Any other value keeps only the reset style.
                    switch (examBean.getStatus()) {
                        case 1: // 录入中
                            int inputNum = examBean.getInputNum();
                            int testStudentNum = examBean.getTestStudentNum();
                            holder.setText(R.id.tv_proportion, inputNum + "/" + testStudentNum);
                            ProgressBar progressBarOne = holderView.findViewById(R.id.pb_progress);
                            // With nothing entered, the blank drawable is used. Otherwise the bar
                            // is scaled to the class size: 12 entered of 40 shows "12/40" with max
                            // 40 and progress 12.
                            if (inputNum == 0) {
                                progressBarOne.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_entry_progress_blank));
                            } else {
                                progressBarOne.setProgressDrawable(ContextCompat.getDrawable(mContext, R.drawable.bg_entry_progress));
                            }
                            progressBarOne.setMax(testStudentNum);
                            progressBarOne.setProgress(inputNum);
                            entryBtn.setText("录入");
                            break;
                        case 2: // 批改中
                            // Correction progress uses correctNum over the same testStudentNum
                            // total, and the label switches to the correction caption.
                            int correctNum = examBean.getCorrectNum();
                            int correctTotal = examBean.getTestStudentNum();
                            holder.setText(R.id.tv_proportion, correctNum + "/" + correctTotal);
                            ProgressBar progressBarTwo = holderView.findViewById(R.id.pb_progress);
                            if (correctNum == 0) {
                                progressBarTwo.setProgressDrawable(getResources().getDrawable(R.drawable.bg_entry_progress_blank));
                            } else {
                                progressBarTwo.setProgressDrawable(getResources().getDrawable(R.drawable.bg_entry_progress));
                            }
                            progressBarTwo.setMax(correctTotal);
                            progressBarTwo.setProgress(correctNum);
                            holder.setText(R.id.tv_progress, "批改进度");
                            entryBtn.setText("批改");
                            break;
                        case 3: // 已停止录入
                            // Entry has stopped, so the bar and ratio are hidden and the count
                            // moves into tv_progress, for example "38/40" followed by the
                            // completion text. Tapping the button opens the end-exam confirmation
                            // in bindEntryClick.
                            entryBtn.setText("结束");
                            holder.setVisible(R.id.pb_progress, false);
                            holder.setVisible(R.id.tv_proportion, false);
                            holder.setText(R.id.tv_progress, examBean.getInputNum() + "/" + examBean.getTestStudentNum() + "人完成考试");
                            holder.setVisible(R.id.tv_proportion, false);
                            holder.setVisible(R.id.pb_progress, false);
                            break;
                        case 4: // 已结束
                            // The ended state has no action because bindEntryClick has no case 4.
                            // Only the grey style and hidden progress and separator views change.
                            entryBtn.setTextColor(ContextCompat.getColor(activity, R.color.common_text_color_c));
                            entryBtn.setBackground(null);
                            entryBtn.setText("已结束");
                            holder.setVisible(R.id.tv_progress, false);
                            holder.setVisible(R.id.pb_progress, false);
                            holder.setVisible(R.id.tv_proportion, false);
                            holder.setVisible(R.id.view_separation, false);
                            break;
                    }
                }
            };
            examRecyclerView.setAdapter(commonAdapter);
        } else {
            // An empty or null list shows the empty page, whose create-exam button follows the
            // same path as the sample-exam entry in onClick.
            examListEmpty = true;
            examRecyclerView.setVisibility(View.GONE);
            emptyPageLayout.setVisibility(View.VISIBLE);
            TextView createExamText = rootView4.findViewById(R.id.tv_create_exam);
            createExamText.clearAnimation();

            ButtonScaleUtils.setScaleOnTouch(createExamText);
            createExamText.setOnClickListener(this);
        }
    }

    /**
     * Tapping anywhere on a row opens the class score-rank web page. It passes the class name as
     * title and testId, classId and paperId as data, in the openViewJson extra with CLEAR_TOP set.
     */
    private void bindScoreClick(View holderView, final TeacherHomeEntity.ExamBean examBean) {
        holderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                EkwH5OpenViewData ekwData = new EkwH5OpenViewData();
                ekwData.url = ApiUrls.getBaseUrl() + "wr/getscorerank";
                ekwData.title = examBean.getName();
                HashMap<String, String> map = new HashMap<>();
                map.put("testId", homeData.getTestId());
                map.put("classId", examBean.getClassId());
                map.put("paperId", homeData.getPaperId());
                ekwData.data = map;
                String gsonstr = JsonUtils.toJson2(ekwData);
                Bundle bundle = new Bundle();
                bundle.putString("openViewJson", gsonstr);
                intent = new Intent(activity, ScoreClassH5Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
    }

    /**
     * The switch reads the status at tap time from the bean captured when the row was bound.
     */
    private void bindEntryClick(View entryBtn, final TeacherHomeEntity.ExamBean examBean) {
        entryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (examBean.getStatus()) {
                    case 1: // 1录入 2批改 3停止录入
                        // old_version_max_id 支持旧版本的最大版本号
                        if (Integer.parseInt(homeData.getPaperId()) <= Integer.parseInt(homeData.getOldVersionMaxId())) {
                            ToastUtils.showToast("当前为新版本，旧版本考试无法再进行操作，您可操作结束或者删除考试");
                            return;
                        }
                        JSONObject jsonData = new JSONObject();
                        try {
                            jsonData.put("url", ApiUrls.getBaseUrl() + "wr/getscorerank");
                            jsonData.put("classId", examBean.getClassId());
                            jsonData.put("className", examBean.getName());
                            jsonData.put("testId", homeData.getTestId());
                            jsonData.put("paperId", homeData.getPaperId());
                            jsonData.put("finish", examBean.getInputNum());
                            jsonData.put("total", examBean.getInputTotal());
                            jsonData.put("isCorrect", homeData.getIsCorrect());
                            jsonData.put("dotData", homeData.getDotData());
                            String data = JsonUtils.toJson2(jsonData);
                            // This keeps the text after the first colon at index 1 or later, up to
                            // just before the last closing brace, which unwraps a single outer
                            // key. For example, {"k":{"url":"u"}} becomes {"url":"u"}, and
                            // ScanSheetNewActivity receives that inner object as its "jsonData"
                            // string.
                            data = data.substring(data.indexOf(":", 1) + 1, data.lastIndexOf("}"));
                            Intent intent = new Intent(activity, ScanSheetNewActivity.class);
                            intent.putExtra("jsonData", data);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2: // 批改进度 webview显示
                        EkwH5OpenViewData ekwData = new EkwH5OpenViewData();
                        // The correction list opens through EkwWebBaseAct.openView. intentData
                        // carries the flag marking it as the correction page and the fully
                        // qualified activity class name under className_android.
                        ekwData.url = ApiUrls.getBaseUrl() + "wr/getcorrectlist";
                        ekwData.title = "批改进度";
                        ekwData.localTitleBar = true;
                        HashMap<String, String> mapTwo = new HashMap<>();
                        mapTwo.put("testId", homeData.getTestId());
                        mapTwo.put("classId", examBean.getClassId());
                        mapTwo.put("paperId", homeData.getPaperId());
                        ekwData.data = mapTwo;
                        HashMap<String, String> mapTwoData = new HashMap<>();
                        mapTwoData.put("isCorrectPage", "true");
                        mapTwoData.put("className_android", "com.lanvifen.scansheet.activity.exam.CorrectH5Activity");
                        ekwData.intentData = mapTwoData;
                        String gsontstr = JsonUtils.toJson2(ekwData);
                        Bundle bundle = new Bundle();
                        bundle.putString("openViewJson", gsontstr);
                        Intent intentWeb = EkwWebBaseAct.openView(gsontstr, activity);
                        startActivity(intentWeb);
                        break;
                    case 3: // 确认后结束考试
                        // Ending an exam needs confirmation. On confirm, classId is sent wrapped
                        // as a one-element bracketed list with status "2", and the success branch
                        // for "wr/changeteststatus" reloads the first page.
                        confirmDialog = new CommonDialog.Builder(activity)
                                .setConfirmText("确认").setCancelText("取消").setMessage("结束考试后学生将从学生端看到考试成绩和题目详情，您无法再进行其他操作，确定结束考试吗")
                                .create(new CommonDialog.ButtonListener() {
                                    @Override
                                    public void onCancel(View v, CommonDialog dialog) {
                                        // 取消
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onConfirm(View v, CommonDialog dialog) {
                                        // 确认
                                        dialog.dismiss();
                                        // 更改状态
                                        requestData("wr/changeteststatus",
                                                new String[]{"testId", "classId", "status"},
                                                new String[]{homeData.getTestId(), "[" + examBean.getClassId() + "]", "2"},
                                                TeacherHomeFragment.this, true);
                                    }
                                });
                        confirmDialog.show();
                        break;
                }
            }
        });
    }

    /**
     * 展示引导图片
     */
    private void showGuide() {
        // Each guide sequence is shown at most once per stored flag: the flag defaults to true,
        // and it is set to false right after the guide activity starts. The unused type has no
        // guide.
        if ("teacher_type_mul_fun".equals(teacherType)) {
            if (SpUtils.getBoolean2("sp_guide_exam_mul_fun", true)) {
                int[] guideExamMulFun = {R.drawable.guide_teacher_exam_mul_fun_1,
                        R.drawable.guide_teacher_exam_mul_fun_2, R.drawable.guide_teacher_exam_mul_fun_3};
                GuideActivity.startGuideGroup(activity, guideExamMulFun);
                SpUtils.putBoolean("sp_guide_exam_mul_fun", false);
            }
        } else if ("teacher_type_default_fun".equals(teacherType)) {
            if (SpUtils.getBoolean2("sp_guide_exam_default_fun", true)) {
                int[] guideExamDefaultFun = {R.drawable.guide_teacher_exam_default_fun_1,
                        R.drawable.guide_teacher_exam_default_fun_2};
                GuideActivity.startGuideGroup(activity, guideExamDefaultFun);
                SpUtils.putBoolean("sp_guide_exam_default_fun", false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_term: // 切换学期 弹框 选择学期
                // umeng统计
                MobclickAgent.onEvent(activity, "syls_2_136");
                // Opens term selection with request code 1007. onActivityResult reads the chosen
                // TitleInfoBean from "extra_title_info" when the result code is 1007.
                Intent intentTerm = new Intent(activity, SelectTermActivity.class);
                intentTerm.putExtra("extra_select_info", titleInfo);
                startActivityForResult(intentTerm, 1007);
                break;
            case R.id.tvScan:
                // Taps within 1000 ms of the previous one are ignored, so the permission request
                // and scanner launch happen at most once per burst.
                if (ClickThrottleUtils.isTooFrequent(1000L)) return;
                MobclickAgent.onEvent(activity, "syls_2_134");
                scanQrCode();
                break;
            case R.id.tv_create_exam:
            case R.id.iv_sample_exam:
                // umeng
                if (v.getId() == R.id.iv_sample_exam) {
                    MobclickAgent.onEvent(activity, "syls_2_139");
                } else {
                    MobclickAgent.onEvent(activity, "syls_2_140");
                }
                // The analytics event is sent before the throttle check, so throttled taps are
                // still counted.
                if (ClickThrottleUtils.isTooFrequent(1000L)) return;
                // Creating an exam requires a bound email. Without one, the user goes to
                // verification with target 5 and request code 1003, and onActivityResult
                // recomputes needBindEmail on return.
                refreshEmailBindState();
                if (needBindEmail) {//未绑定邮箱跳转绑定邮箱
                    Intent intent = new Intent(activity, CodeVerifyActivity.class);
                    intent.putExtra("target", 5);
                    intent.putExtra("title", "绑定邮箱");
                    startActivityForResult(intent, 1003);
                    return;
                }
                // A successful class list leads to openClassManage(false), which checks the class
                // choice. A failure leads to openClassManage(true), which opens class creation.
                requestData("crm/getClassList", new String[]{}, new String[]{}, this, false, false);
                break;
            case R.id.tv_all_exam:
                if (examListEmpty) {
                    MobclickAgent.onEvent(activity, "syls_2_141");
                }
                Intent scorePicCorrect = new Intent(activity, AllExamActivity.class);
                startActivity(scorePicCorrect);
                break;
            case R.id.iv_sample_resource: // 报纸页样卷资源
            case R.id.cl_sample_resource:
                MobclickAgent.onEvent(activity, "syls_2_137");
                // Sample resources use the same email gate as exam creation before requesting the
                // papers matched to the current paperId.
                refreshEmailBindState();
                if (needBindEmail) {//未绑定邮箱跳转绑定邮箱
                    Intent intent = new Intent(activity, CodeVerifyActivity.class);
                    intent.putExtra("target", 5);
                    intent.putExtra("title", "绑定邮箱");
                    startActivityForResult(intent, 1003);
                    return;
                }
                requestData("resource/getmatchedpapers",
                        new String[]{"paperId"},
                        new String[]{homeData.getPaperId()},
                        this, true);
                break;
            case R.id.iv_sample_audio: // 报纸页样卷听力
            case R.id.cl_sample_audio:
                MobclickAgent.onEvent(activity, "syls_2_138");
                requestAudioInfo();
                break;
            case R.id.iv_heard_training: //听说训练记录信息获取
                // The reply holds the URL of the student-answer page, which openStudentAnswer
                // opens.
                requestData("https://capi.service.example/he/teacher/ls/index",
                        new String[]{"code"},
                        new String[]{homeData.getCode()},
                        this, true);
                break;
            default:
                break;
        }
    }


    /**
     * 获取听力提示信息
     */
    private void requestAudioInfo() {
        requestData("audio/getaudioinfo", new String[]{"code"},
                new String[]{homeData.getCode()}, this, true);
    }

    /**
     * 听说训练 获取是否有新的提交记录
     */
    private void checkNewListenRecord() {
        // A null or hidden icon means the current layout has no training entry. In that case the
        // red-dot request is skipped, so calls from onResume and onHiddenChanged cost nothing.
        if (listenTrainingIcon != null && listenTrainingIcon.getVisibility() == View.VISIBLE) {
            LogUtils.d("hsNewLs", "获取是否有最新的听说训练提交记录");
            requestData("https://capi.service.example/he/teacher/ls/havenew",
                    new String[]{"code"},
                    new String[]{homeData.getCode()},
                    this, false);
        }
    }

    @Override
    public void onSuccess(final String res, String tag) {
        switch (tag) {
            case "100002":
                setLoadingMessage("");
                ToastUtils.showToast("发送成功");
                break;
            case "paper/recordfirstpage":
                // Null unless the multi-function layout was built, so the first load skips it.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // 解析返回的json数据 确定老师类型
                homeData = JsonUtils.fromJson(res, TeacherHomeEntity.class);
                String type;
                if (homeData == null) { // 无数据 展示未开通页样式
                    type = "teacher_type_unused";
                } else {
                    // Exactly two modules selects the default layout, and any other count,
                    // including zero, selects the multi-function one.
                    if (homeData.getModule().size() == 2) {
                        type = "teacher_type_default_fun";
                    } else {
                        type = "teacher_type_mul_fun";
                    }
                    // The server's titleInfo replaces the local one, so the next reload, including
                    // broadcast and pull-to-refresh reloads, sends the filters the server just
                    // reported.
                    titleInfo = homeData.getTitleInfo();

                    String title = homeData.getTitle().getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        // The year name is the title text before its first space: "AAA BBB" gives
                        // "AAA". The space is assumed to be present.
                        int indexYear = title.indexOf(" ");
                        titleInfo.setYearName(title.substring(0, indexYear));
                    }
                }

                // 老师类型变化 交给activity刷新
                if (!TextUtils.isEmpty(teacherType) && !type.equals(teacherType)) {
                    teacherType = "";
                    ((ExamMainNewActivity) activity).refreshTeacherHome();
                    return;
                }

                // First load, or the same type as before: the type is stored and the views are
                // built or rebound.
                teacherType = type;
                initViewByType();
                break;
            case "crm/getClassList":
                // Saving the student list runs on a background thread, and the class-choice
                // request is sent at once without waiting for the save.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        LoginHelper.saveStudentInfo(res);
                    }
                });
                openClassManage(false);
                break;
            case "https://capi.service.example/he/teacher/ls/index":
                openStudentAnswer(res);
                break;
            case "https://capi.service.example/he/teacher/wr/checkclassallchoice":
                JSONObject dataOne;
                try {
                    dataOne = new JSONObject(res);
                    // When all classes are chosen, the add-class page opens, but only while the
                    // fragment is still attached. Otherwise the class-list page opens with url,
                    // title, testId and paperId taken from the reply.
                    if (dataOne.getInt("choiceAll") == 1) { // 选择了全部班级
                        if (isAdded()) {
                            openAddClassPage();
                        }
                    } else { // 班级详情
                        EkwH5OpenViewData ekwDataOne = new EkwH5OpenViewData();
                        ekwDataOne.url = dataOne.getString("url");
                        ekwDataOne.title = dataOne.getString("title");
                        JSONObject tempJson = dataOne.getJSONObject("data");
                        String testId = tempJson.getString("testId");
                        String paperId = tempJson.getString("paperId");
                        HashMap<String, String> mapOne = new HashMap<>();
                        mapOne.put("testId", testId);
                        mapOne.put("paperId", paperId);
                        ekwDataOne.data = mapOne;
                        ekwDataOne.localTitleBar = true;
                        String gsonstrOne = JsonUtils.toJson2(ekwDataOne);
                        Bundle bundleOne = new Bundle();
                        bundleOne.putString("openViewJson", gsonstrOne);
                        Intent intentOne = new Intent(activity, ExamClassListH5Activity.class);
                        intentOne.putExtras(bundleOne);
                        startActivity(intentOne);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "https://capi.service.example/he/teacher/ls/havenew":
                // 放到某个时机 再展示
                redPointPending = true;
                if (StringUtils.isNotEmpty(res)) {
                    try {
                        JSONObject obj = new JSONObject(res);
                        if (StringUtils.isNotEmpty(obj.getString("showRed"))) {
                            if (obj.getString("showRed").equals("0")) {
                                redPointIcon.setVisibility(View.GONE);
                            } else {
                                redPointIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "audio/getaudioinfo":
                // The audio screen opens only when normalUrl is non-empty, and it receives the
                // whole reply. An empty reply, a parse error or a missing URL all end in the
                // no-audio toast.
                boolean isShowListenItem = false;
                if (StringUtils.isNotEmpty(res)) {
                    try {
                        JSONObject jsonData = new JSONObject(res);
                        if (StringUtils.isNotEmpty(jsonData.optString("normalUrl"))) {
                            isShowListenItem = true;
                            Intent intent = new Intent(activity, ExamAudioActivity.class);
                            intent.putExtra("jump_tag", "jump_from_scan_audio");
                            intent.putExtra("audioData", res);
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!isShowListenItem) {
                    ToastUtils.showToast("该期报纸未上传听力哦~");
                }
                break;
            case "resource/getmatchedpapers": //获取样卷资源数据
                JSONArray ansArray;
                JSONArray listenArray;
                boolean isShowAnswerItem = false;
                boolean isShowHeardItem = false;
                boolean isShowResItem = false;
                try {
                    JSONObject resObj = new JSONObject(res);
                    ansArray = new JSONArray();
                    // Both arrays are optional and default to empty. Resources open when either is
                    // non-empty, and a parse error shows the same no-resource toast as an empty
                    // reply.
                    if (resObj.has("answer")) ansArray = resObj.getJSONArray("answer");
                    listenArray = new JSONArray();
                    if (resObj.has("listen"))
                        listenArray = resObj.getJSONArray("listen");
                    isShowAnswerItem = ansArray != null && ansArray.length() > 0;
                    isShowHeardItem = listenArray != null && listenArray.length() > 0;
                    isShowResItem = isShowAnswerItem || isShowHeardItem;
                    if (isShowResItem) {
                        //跳转到资源
                        Intent intent = new Intent(activity, PaperResourcesActivity.class);
                        intent.putExtra("paperID", homeData.getPaperId());
                        intent.putExtra("paperInfo", res);
                        intent.putExtra("paperTerm", homeData.getTitle().getTitle());
                        startActivity(intent);
                    } else {
                        ToastUtils.showToast("该期报纸暂未上传资源哦~");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.showToast("该期报纸暂未上传资源哦~");
                }
                break;
            case "wr/changeteststatus":
                // Once the exam status has changed, the whole first page is reloaded with the
                // loading indicator to show the new row state.
                requestFirstPage(true);
                break;
        }
    }

    @Override
    public void onFailure2(String res, String tag, String msg) {
        switch (tag) {
            case "100002":
                setLoadingMessage("");
                ToastUtils.showToast("发送失败");
                break;
            case "paper/recordfirstpage":
                // Without the multi-function layout there is no refresh UI, so a failed first load
                // changes nothing on screen.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                    refreshView.setText("刷新失败");
                }
                break;
            case "crm/getClassList":
                // 请求失败 展示新建班级
                openClassManage(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The term picker returns its choice with result code 1007. A non-null bean becomes the
        // new filter and triggers a reload with the loading indicator.
        if (1007 == resultCode && data != null) {
            TeacherHomeEntity.TitleInfoBean titleInfoBean = (TeacherHomeEntity.TitleInfoBean) data.getSerializableExtra("extra_title_info");
            if (titleInfoBean != null) {
                this.titleInfo = titleInfoBean;
                requestFirstPage(true);
            }
        }
        // Recomputed after any result, with or without the true-only guard, so returning from
        // email verification clears the gate as soon as an email is stored.
        needBindEmail = SpUtils.getString2("sp_user_email", "").isEmpty();
    }

    // 开通页 创建班级和考试
    private void openClassManage(boolean isAdd) {
        // isAdd true opens the class-creation page with page_type "page_class_manage". false asks
        // the server whether all classes were chosen, and its reply picks the next page in
        // onSuccess.
        Intent intent;
        if (isAdd) {
            EkwH5OpenViewData viewData = new EkwH5OpenViewData();
            viewData.localTitleBar = true;
            viewData.title = "创建班级";
            String json = JsonUtils.toJson2(viewData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", json);
            intent = new Intent(activity, ClassManageH5Activity.class);
            intent.putExtras(bundle);
            intent.putExtra("page_type", "page_class_manage");
            startActivity(intent);
        } else {
            requestData("https://capi.service.example/he/teacher/wr/checkclassallchoice", new String[]{"code"},
                    new String[]{homeData.getCode()}, this, true);
        }
    }

    // 进入添加班级页
    private void openAddClassPage() {
        // The add-class page receives code from homeData and the "jump_from_scan" tag alongside
        // the usual openViewJson extra.
        EkwH5OpenViewData viewData = new EkwH5OpenViewData();
        viewData.localTitleBar = true;
        viewData.title = getResources().getString(R.string.top_title_add_class);
        String json = JsonUtils.toJson2(viewData);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", json);
        Intent intent = new Intent(activity, ExamAddClassH5Activity.class);
        intent.putExtra("jump_tag", "jump_from_scan");
        intent.putExtra("code", homeData.getCode());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the student-answer web page at the URL from the reply, without a local title bar, and
     * then hides the red dot. On a parse error nothing opens and the dot keeps its state.
     */
    private void openStudentAnswer(String result) {
        try {
            JSONObject jobj = new JSONObject(result);
            EkwH5OpenViewData ekwData = new EkwH5OpenViewData();
            ekwData.url = jobj.getString("url");
            ekwData.localTitleBar = false;
            HashMap<String, String> map = new HashMap<>();
            map.put("renderpage", "ResView-index-student_answer");
            ekwData.data = map;
            String gsontStr = JsonUtils.toJson2(ekwData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", gsontStr);
            Intent intent = new Intent(getContext(), BaseH5Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            redPointIcon.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void scanQrCode() {
        // Asks for camera permission with request code 21. When granted, the scanner opens with
        // scan_type 2 for the unused type and 0 for the others; when denied, once or forever, a
        // hint toast is shown.
        PermissionHelper.requestPermissions(activity, 21, new PermissionHelper.PermissionCallback() {
            @Override
            public void onAllGranted(int requestCode) {
                Intent intent = new Intent(getContext(), QRScanActivity.class);
                if ("teacher_type_unused".equals(teacherType)) {
                    intent.putExtra("scan_type", 2);
                } else {
                    intent.putExtra("scan_type", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            @Override
            public void onPermissionDenied(int requestCode, List<String> deniedPermission) {
                ToastUtils.showToastRes(R.string.scan_camera_hint);
            }

            @Override
            public void showRationale(int requestCode, List<String> deniedPermission, RequestExecutor rationale) {
                // The rationale step continues the request at once without showing a dialog of its
                // own.
                rationale.execute();
            }

            @Override
            public void onDeniedForever(int requestCode, List<String> deniedPermission) {
                ToastUtils.showToastRes(R.string.scan_camera_hint);
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistered from the same activity it was registered on in initReceiver. The null check
        // covers a detach before onCreateView ran.
        if (refreshReceiver != null) {
            activity.unregisterReceiver(refreshReceiver);
        }
    }

    public String getTeacherType() {
        return teacherType;
    }

    /**
     * Only moves needBindEmail from true to false, once a stored email appears. It never turns the
     * gate back on.
     */
    private void refreshEmailBindState() {
        if (needBindEmail) {
            needBindEmail = SpUtils.getString2("sp_user_email", "").isEmpty();
        }
    }
}

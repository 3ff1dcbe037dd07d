/*
 * Shows a teacher's paged list of exams with pull-to-refresh and load-more, and switches between a
 * no-class layout, a no-exam layout and the list according to the server's reply. Every request
 * goes through the base class's post helpers with this activity as ResultListener, and the tag
 * ("refresh_code", "loadmore_code" or the delete-test URL) picks the branch in onSuccess or
 * onFailure2. pageIndex, examList and the two invite flags are shared between those handlers and
 * the click paths. Rows swipe open to a delete button, and openedScrollerLayout tracks the open
 * row and closes it when another opens. The create buttons route to a verification page when the
 * last list reply asked for one, otherwise to the add-class page or the camera-permission and
 * QR-scan flow.
 */
package com.lanvifen.scansheet.activity.exam;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.usercenter.InvitationCodeSettingH5Activity;
import com.lanvifen.scansheet.entity.ExamTeacherEntity;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.ListScrollerLayout;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Function: 教师任务-全部考试
 */
public class AllExamActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {
    //没有班级时的布局
    private RelativeLayout noClassLayout;
    //有班级的时候但是没有考试的布局，有新建考试按钮
    private RelativeLayout noExamLayout;
    //考试列表布局
    private RelativeLayout examListLayout;

    /**
     * Both buttons get this activity as click listener and a scale-on-touch effect in initViews;
     * onClick tells them apart by view id.
     */
    private Button createClassButton;
    private Button createExamButton;

    //滑动刷新布局
    private SwipeToLoadLayout swipeLayout;
    //考试列表
    private RecyclerView recyclerView;
    //标识刷新的状态
    private TextView refreshTextView;

    private CommonDialog loadingDialog2;
    /**
     * Holds the camera dialog from ScanHelper, shown by startScan or after a denied permission, so
     * onDestroy can dismiss it.
     */
    private CommonDialog permissionDialog;

    //添加了头布局和加载更多布局的适配器
    private HeaderAndFooterWrapper headerFooterAdapter;

    //考试列表数据源
    private List<ExamTeacherEntity.DataBean.ListBean> examList = new ArrayList<>();

    //加载更多的页码，从1开始，请求成功后加1
    private int pageIndex = 1;

    /**
     * Registered in onCreate and unregistered in onDestroy; codeReceiver clears an invite flag and
     * examChangedReceiver reloads page 1.
     */
    private BroadcastReceiver codeReceiver;
    private BroadcastReceiver examChangedReceiver;

    //删除考试的对话框
    private CommonDialog deleteDialog;
    /**
     * The row whose delete button is swiped open, or null; set and cleared by each row's
     * OnDeleteChangeListener and closed by row taps and list touches.
     */
    private ListScrollerLayout openedScrollerLayout;

    //记录要被删除考试的index索引值
    private int deletePosition = -1;
    //邀请码的状态，默认false
    private boolean hasInviteCode = false;
    //邮箱的邀请码状态，默认false
    private boolean hasInviteEmail = false;

    /**
     * The views are looked up before the first request so the response handlers find swipeLayout,
     * the three layouts and headerFooterAdapter already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_all_exam);
        initViewTitle();
        initViews();
        refreshExamList();
        registerReceivers();
    }

    private void initViewTitle() {
        TextView textView = (TextView) findViewById(R.id.tv_topbar_title);
        textView.setText("全部考试");
        findViewById(R.id.image_topbar_left).setOnClickListener(this);
        //设置白色背景下，黑色字体
        ImmersionBar.with(this).
                statusBarColor(R.color.bg_white_color)
                .statusBarDarkFont(true).init();
    }


    /**
     * Both receivers are registered on the activity context for its whole life; onDestroy
     * unregisters them.
     */
    private void registerReceivers() {
        codeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra picks which flag to clear: 0 clears hasInviteCode, 1 clears
                // hasInviteEmail, other values change nothing; a broadcast without the extra
                // counts as 0.
                int type = intent.getIntExtra("codeOrEmail", 0);
                if (type == 0) {
                    //邀请码验证后为不存在状态
                    hasInviteCode = false;
                } else if (type == 1) {
                    //邮箱验证后为不存在状态
                    hasInviteEmail = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter("filter_code_or_email_success");
        registerReceiver(codeReceiver, filter);
        examChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other screens, and this activity after a successful delete, send this action,
                // and the list is fetched again from page 1.
                reloadExamList();
            }
        };
        IntentFilter filter2 = new IntentFilter("filter_exam_changed");
        registerReceiver(examChangedReceiver, filter2);
    }


    /**
     * 请求考试列表数据
     */
    private void refreshExamList() {
        // Resetting to 1 makes the request ask for the first page; a successful reply then moves
        // pageIndex to 2 so the next load-more asks for page 2.
        pageIndex = 1;
        // Used on creation and when a delete empties the list; unlike reloadExamList it calls
        // postWithProgressAndError with both flags true, but both share the "refresh_code" tag and
        // so the same handlers.
        postWithProgressAndError("wr/testlist", new String[]{"currentPage"}, new String[]{pageIndex + ""}, "refresh_code", this, true, true);
    }

    /**
     * Called by pull-to-refresh and by the exam-changed broadcast.
     */
    private void reloadExamList() {
        pageIndex = 1;
        postWithProgress("wr/testlist", new String[]{"currentPage"}, new String[]{pageIndex + ""}, "refresh_code", this, false);
    }

    /**
     * 加载更多
     */
    private void loadMoreExams() {
        // Sends pageIndex without changing it; only a successful reply advances it, so after a
        // failure the next load-more asks for the same page. Example: after the first refresh
        // pageIndex is 2, so this requests page 2 and success moves it to 3.
        postWithProgress("wr/testlist", new String[]{"currentPage"}, new String[]{pageIndex + ""}, "loadmore_code", this, false);
    }

    /**
     * 初始化页面子view
     */
    private void initViews() {
        createClassButton = (Button) findViewById(R.id.btn_create_class);
        createClassButton.setOnClickListener(this);
        noClassLayout = (RelativeLayout) findViewById(R.id.rl_no_class);
        createExamButton = (Button) findViewById(R.id.btn_create_exam);
        createExamButton.setOnClickListener(this);
        noExamLayout = (RelativeLayout) findViewById(R.id.rl_no_exam);
        recyclerView = (RecyclerView) findViewById(R.id.swipe_target);
        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.swipeToLoadLayout);
        examListLayout = (RelativeLayout) findViewById(R.id.rl_exam_list);
        refreshTextView = (TextView) findViewById(R.id.tvRefresh);
        // Both swipe gestures report to the same ResultListener; the tags keep their replies apart
        // and each branch stops its own spinner.
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadExamList();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreExams();
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built on examList itself, so the handlers change examList in place and
        // then notify headerFooterAdapter.
        CommonAdapter commonAdapter = new CommonAdapter<ExamTeacherEntity.DataBean.ListBean>(this, R.layout.item_exam_list_teacher, examList) {
            @Override
            protected void convert(ViewHolder holder, ExamTeacherEntity.DataBean.ListBean item, final int position) {
                ListScrollerLayout lsl_layout = (ListScrollerLayout) holder.getView(R.id.lsl_layout);
                if (lsl_layout == null) {
                    //局部刷新时候会出现空指针
                    return;
                }
                //防止复用，点击事件一致
                lsl_layout.close();
                //设置删除按钮出现与否的监听
                final ListScrollerLayout finalScrollerLayout = lsl_layout;
                // State 1 means this row's delete button opened, any other value means it closed;
                // opening a different row first closes the one recorded in openedScrollerLayout.
                lsl_layout.setOnDeleteChangeListener(new ListScrollerLayout.OnDeleteChangeListener() {
                    @Override
                    public void onDeleteChange(int state) {
                        if (state == 1) {
                            if (openedScrollerLayout != null && !openedScrollerLayout.equals(finalScrollerLayout)) {
                                //将已经打开的条目先关闭，然后保存当前条目的状态
                                openedScrollerLayout.close();
                                openedScrollerLayout = finalScrollerLayout;
                            } else {
                                //当前打开的是同一个条目，直接保存状态
                                openedScrollerLayout = finalScrollerLayout;
                            }
                        } else {
                            //执行close，将openedScrollerLayout置空
                            openedScrollerLayout = null;
                        }
                    }
                });
                //考试名称
                holder.setText(R.id.tv_exam_title, item.getTitle());
                //代表一个班级
                holder.setText(R.id.tv_exam_desc, item.getNewspaper_name());
                //考试的状态，1考试中 2已结束
                final int status = item.getStatus();
                // Only statuses 1 and 2 set the tag; other values leave the text and background as
                // they were bound before.
                TextView textView = (TextView) holder.getConvertView().findViewById(R.id.tv_exam_status);
                if (status == 1) {
                    textView.setBackgroundResource(R.drawable.tag_exam);
                    textView.setText("考试中");
                } else if (status == 2) {
                    textView.setBackgroundResource(R.drawable.tag_over_exam);
                    textView.setText("已结束");
                }
                //按位置循环显示三张不同的图片
                int mod = (position + 1) % 3;
                if (mod == 1) {
                    holder.setImageResource(R.id.iv_Exam, R.drawable.ic_all_exam_1);
                } else if (mod == 2) {
                    holder.setImageResource(R.id.iv_Exam, R.drawable.ic_all_exam_2);
                } else {
                    holder.setImageResource(R.id.iv_Exam, R.drawable.ic_all_exam_3);
                }
                /*删除按钮*/
                holder.setOnClickListener(R.id.btn_exam_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MobclickAgent.onEvent(AllExamActivity.this, "syls_2_10");
                        // The position is kept so onSuccess can remove this row once the server
                        // confirms the delete.
                        deletePosition = position;
                        showDeleteConfirm(item);
                    }
                });


                holder.setOnClickListener(R.id.rl_exam_item_click, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (status == 1) {
                            MobclickAgent.onEvent(AllExamActivity.this, "syls_2_12");
                        } else if (status == 2) {
                            MobclickAgent.onEvent(AllExamActivity.this, "syls_2_13");
                        }
                        // While a row is swiped open, a tap only closes it when close() reports
                        // true, instead of opening the exam.
                        if (openedScrollerLayout != null && openedScrollerLayout.close()) {
                            return;
                        }
                        openExamWeb(item.getTestId(), item.getPaperId(), item.getTitle());
                    }
                });
            }
        };

        // The wrapper is what the RecyclerView shows, so notifications and footer changes go to
        // headerFooterAdapter, not commonAdapter.
        headerFooterAdapter = new HeaderAndFooterWrapper(commonAdapter);
        recyclerView.setAdapter(headerFooterAdapter);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (openedScrollerLayout != null && openedScrollerLayout.close()) {
                    //触摸列表时关闭已打开的条目，不消费触摸事件
                }
                // Returning false leaves the touch to the RecyclerView's normal scrolling and
                // child clicks, after any open row has been closed.
                return false;
            }
        });
        //设置按钮的点击效果
        ButtonScaleUtils.setScaleOnTouch(createClassButton);
        ButtonScaleUtils.setScaleOnTouch(createExamButton);
    }


    //显示确认删除考试的对话框
    private void showDeleteConfirm(final ExamTeacherEntity.DataBean.ListBean item) {
        // Each call builds a new dialog and replaces deleteDialog, which onDestroy dismisses.
        // Cancel only dismisses; confirm dismisses and posts the testId to the delete-test URL,
        // using that same URL as the tag so onSuccess can recognize the reply.
        deleteDialog = new CommonDialog.Builder(this)
                .setCancelText("我再想想")
                .setConfirmText("删除")
                .setMessage("您确定要删除该考试吗? 删除后, 将会清除该次考试的所有数据哦!")
                .create(new CommonDialog.ButtonListener() {
                    @Override
                    public void onCancelClick(View view, CommonDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onConfirmClick(View view, CommonDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        postWithProgress("https://api.exam.example/he/teacher/wr/deltest", new String[]{"testId"},
                                new String[]{item.getTestId()}, "https://api.exam.example/he/teacher/wr/deltest", AllExamActivity.this, true);
                    }
                });
        deleteDialog.show();

    }

    @Override
    public void onDestroy() {
        // Dialogs are dismissed and receivers unregistered before super.onDestroy so nothing set
        // up in onCreate or by clicks outlives the activity.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (loadingDialog2 != null) {
            loadingDialog2.dismiss();
            loadingDialog2 = null;
        }
        if (codeReceiver != null) {
            unregisterReceiver(codeReceiver);
        }
        if (examChangedReceiver != null) {
            unregisterReceiver(examChangedReceiver);
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        className = null;
        super.onDestroy();
    }

    /**
     * 打开H5考试列表页面
     *
     * @param testId
     * @param paperId
     */
    private void openExamWeb(String testId, String paperId, String title) {
        // Packs the page URL, the title and a testId/paperId map into EkwH5OpenViewData,
        // serializes it with JsonUtils.toJson2 and hands the JSON to ExamClassListH5Activity as
        // the "openViewJson" extra.
        EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
        openViewData.url = ApiUrls.getBaseUrl() + ApiUrls.getTestInfoPath;
        openViewData.title = title;
        openViewData.localTitleBar = true;
        //接口请求的参数键值对
        HashMap<String, String> params = new HashMap<>();
        params.put("testId", testId);
        params.put("paperId", paperId);
        openViewData.data = params;
        String data = JsonUtils.toJson2(openViewData);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", data);
        Intent intent = new Intent(AllExamActivity.this, ExamClassListH5Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        // Only the back arrow and the two create buttons are routed here; other ids fall through
        // to default and do nothing.
        switch (v.getId()) {
            case R.id.image_topbar_left://后退
                finish();
                break;
            case R.id.btn_create_class:
                onCreateClassClick();
                break;
            case R.id.btn_create_exam:
                MobclickAgent.onEvent(AllExamActivity.this, "syls_2_5");
                onCreateExamClick();
                break;
            default:
                break;
        }
    }

    private void onCreateExamClick() {
        // hasInviteEmail comes from the last list reply; when set, the email-verification page
        // opens with request code 1003, and onActivityResult calls this method again when result
        // code 1004 comes back.
        if (hasInviteEmail) {
            //需要验证邮箱
            EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
            openViewData.url = ApiUrls.addMailUrl;
            openViewData.title = "验证邮箱";
            openViewData.localTitleBar = true;
            String data = JsonUtils.toJson2(openViewData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", data);
            Intent intent = new Intent(this, InvitationCodeSettingH5Activity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1003);
        } else {
            MobclickAgent.onEvent(AllExamActivity.this, "sy_1_8");
            // Request code 1 ties the permission reply to startScan in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(className, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                startScan();
            }
        }
    }

    //打开扫码界面前的检测
    private void startScan() {
        // FeatureSwitch decides between opening the scanner with scan_type 0, clearing any
        // activities above an existing instance of it, and showing ScanHelper's camera dialog.
        if (FeatureSwitch.isSupported()) {
            Intent intent = new Intent(this, QRScanActivity.class);
            intent.putExtra("scan_type", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (className != null) {
            permissionDialog = ScanHelper.showCameraDialog(this);
        }
    }

    private void onCreateClassClick() {
        MobclickAgent.onEvent(AllExamActivity.this, "syls_2_3");
        // hasInviteCode is true when the list reply reported inviteCode 0, so the invite-code page
        // opens first; codeReceiver clears the flag when it gets type 0.
        if (hasInviteCode) {
            //需要验证邀请码
            EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
            openViewData.url = ApiUrls.inputInviteCodeUrl;
            openViewData.title = "邀请码验证";
            openViewData.localTitleBar = true;
            String data = JsonUtils.toJson2(openViewData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", data);
            Intent intent = new Intent(this, InvitationCodeSettingH5Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
            openViewData.url = ApiUrls.getBaseUrl() + ApiUrls.addClassPath;
            openViewData.title = "添加班级";
            openViewData.localTitleBar = true;
            String data = JsonUtils.toJson2(openViewData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", data);
            Intent intent = new Intent(AllExamActivity.this, AddClassH5Activity.class);
            intent.putExtras(bundle);
            intent.putExtra("page_type", "page_class_manage");
            startActivity(intent);
        }
    }


    @Override
    public void onSuccess(String data, String tag) {
        // The tag passed to the post call picks the branch; both list branches stop their spinner
        // before parsing.
        switch (tag) {
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                handleExamListResponse(data);
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                handleLoadMoreResponse(data);
                break;
            case "https://api.exam.example/he/teacher/wr/deltest":
                // The delete counts as done only when the reply's "delete" field is the string
                // "1"; any other value, or no field, shows the failure toast.
                String delete = JsonUtils.optJsonString(data, "delete");
                if (TextUtils.equals("1", delete)) {
                    MobclickAgent.onEvent(AllExamActivity.this, "syls_2_11");
                    ToastUtils.showToast("删除成功");
                    // deletePosition stays -1 until some delete button has been pressed.
                    if (deletePosition != -1) {
                        //移除被删除的条目
                        examList.remove(deletePosition);

                        if (examList.size() != 0) {
                            //当前页面还有条目，刷新列表
                            headerFooterAdapter.notifyDataSetChanged();
                        } else {
                            //考试全部删除，重新请求
                            refreshExamList();
                        }
                    }
                    // This activity's own examChangedReceiver also gets this broadcast, so a
                    // successful delete is followed by reloadExamList fetching page 1 again.
                    sendBroadcast(new Intent("filter_exam_changed"));
                } else {
                    ToastUtils.showToast("删除失败");
                }
                break;
            default:
                break;
        }
    }

    /**
     * For both invite values, 0 sets the flag, 1 clears it and other values keep its previous
     * state; e.g. inviteCode 0 with inviteEmail 1 sends create-class to the invite-code page and
     * create-exam straight to the camera check.
     */
    private void handleExamListResponse(String data) {
        ExamTeacherEntity.DataBean dataBean = JsonUtils.fromJson(data, ExamTeacherEntity.DataBean.class);
        if (dataBean != null) {
            //设置邀请码的状态
            int inviteCode = dataBean.getInviteCode();
            //0存在邀请码，1不存在邀请码
            if (inviteCode == 0) {
                hasInviteCode = true;
            } else if (inviteCode == 1) {
                hasInviteCode = false;
            }
            //判断邮箱上次验证是否经过
            int inviteEmail = dataBean.getInviteEmail();
            if (inviteEmail == 0) {
                hasInviteEmail = true;
            } else if (inviteEmail == 1) {
                hasInviteEmail = false;
            }
            //没有班级时显示创建班级的布局
            if (dataBean.getIsClassEmpty() == 1) {
                // Returning here skips pageIndex++, so pageIndex stays 1 and examList keeps its
                // old contents.
                noClassLayout.setVisibility(View.VISIBLE);
                examListLayout.setVisibility(View.GONE);
                noExamLayout.setVisibility(View.GONE);
                return;
            }
            List<ExamTeacherEntity.DataBean.ListBean> tempList = dataBean.getList();
            // A non-empty first page replaces examList; an empty one shows the no-exam layout and
            // leaves examList as it was. In both cases pageIndex then goes from 1 to 2.
            if (tempList.size() != 0) {
                //重置尾部刷新的状态
                headerFooterAdapter.a(0);
                examListLayout.setVisibility(View.VISIBLE);
                noClassLayout.setVisibility(View.GONE);
                noExamLayout.setVisibility(View.GONE);
                examList.clear();
                examList.addAll(tempList);
                headerFooterAdapter.notifyDataSetChanged();
            } else {
                noExamLayout.setVisibility(View.VISIBLE);
                examListLayout.setVisibility(View.GONE);
                noClassLayout.setVisibility(View.GONE);
            }
            //页码加1
            pageIndex++;
        }
    }

    /**
     * Appends the next page. An empty page adds the no-more footer once, guarded by
     * getFootersCount, and a non-empty page calls a(0) as the first-page handler does. pageIndex
     * advances in both cases, so after an empty page the next load-more asks for the page after
     * it.
     */
    private void handleLoadMoreResponse(String data) {
        ExamTeacherEntity.DataBean dataBean = JsonUtils.fromJson(data, ExamTeacherEntity.DataBean.class);
        if (dataBean != null) {
            List<ExamTeacherEntity.DataBean.ListBean> tempList = dataBean.getList();
            if (tempList.size() == 0) {
                //没有更多数据，改变底部显示状态
                if (headerFooterAdapter.getFootersCount() == 0) {
                    //没有底布的时候显示
                    View mFooterView = View.inflate(AllExamActivity.this,
                            R.layout.item_teacher_listenerandspeak_footer_no_more, null);
                    headerFooterAdapter.addFootView(mFooterView);
                }
            } else {
                headerFooterAdapter.a(0);
            }
            if (tempList.size() != 0) {
                examList.addAll(tempList);
                headerFooterAdapter.notifyDataSetChanged();
            }
            pageIndex++;
        }

    }

    @Override
    public void onFailure2(String data, String tag, String errorMsg) {
        // A failed refresh stops the spinner and sets refreshTextView to the failure text; a
        // failed load-more only stops its spinner, leaving pageIndex unchanged for a retry. Other
        // tags, including the delete URL, do nothing here.
        switch (tag) {
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                refreshTextView.setText("刷新失败");
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result array means the permission request was cancelled, so it goes only to
        // super.
        if (grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only the first result is read, matching the single CAMERA permission asked for with code
        // 1.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                //相机权限
                startScan();
            }
            return;
        } else {
            // If the system would show a rationale, a toast explains why the camera is needed;
            // otherwise, while className is set, the camera dialog is shown and kept in
            // permissionDialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ToastUtils.showToastRes(R.string.scan_camera_hint);
            } else if (className != null) {
                permissionDialog = ScanHelper.showCameraDialog(this);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not request code 1003; 1004 reruns onCreateExamClick,
        // which reads hasInviteEmail again.
        if (1004 == resultCode) {
            onCreateExamClick();
        }
    }
}

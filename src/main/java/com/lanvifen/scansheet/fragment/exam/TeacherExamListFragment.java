/*
 * Shows a teacher's paged exam list from the wr/testlist endpoint, with swipe refresh, load more,
 * swipe-to-delete rows and separate empty layouts for having no class or no exams. onCreateView
 * binds the views, starts the first refresh and registers two broadcast receivers on the host
 * activity; onDetach unregisters them and dismisses any open dialogs. Every network reply comes
 * back through onSuccess or onFailure2 and is routed by request code: a refresh replaces the list
 * and resets the verification flags, a load-more appends, and a delete removes the row at
 * deletePosition. The codeVerified and emailVerified flags decide whether creating a class or an
 * exam first opens an H5 verification page or goes on to the add-class page or a camera-permission
 * check and QR scan screen.
 */
package com.lanvifen.scansheet.fragment.exam;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.exam.AddClassH5Activity;
import com.lanvifen.scansheet.activity.exam.ExamClassListH5Activity;
import com.lanvifen.scansheet.activity.usercenter.InvitationCodeSettingH5Activity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.ExamTeacherEntity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.ListScrollerLayout;
import com.lanvifen.scansheet.view.dialog.BottomExamAudioDialog;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TeacherExamListFragment extends BaseFragment implements View.OnClickListener, ResultListener {
    private RelativeLayout noClassLayout;
    private Button createClassButton;
    private RelativeLayout noExamLayout;
    private Button createExamButton;
    private RecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private RelativeLayout haveListLayout;
    private TextView refreshText;
    private HeaderAndFooterWrapper headerFooterAdapter;
    private Button audioPlayButton;
    private Button audioPlayButton2;
    private ImageView addEventImage;
    private BottomExamAudioDialog addMenu;
    /**
     * Next page number to request; refreshes reset it to 1, and each parsed list reply advances
     * it, so after the first refresh it is 2 and the next load-more asks for page 2.
     */
    private int currentPage = 1;
    /**
     * Backing list handed to the adapter; it is changed in place and each change is followed by
     * notifyDataSetChanged on the wrapper.
     */
    private List<ExamTeacherEntity.DataBean.ListBean> examList = new ArrayList<>();
    private CommonDialog deleteDialog;
    /**
     * Adapter position of the row whose delete button was last pressed, read when the delete reply
     * succeeds; -1 means no delete has been started.
     */
    private int deletePosition = -1;
    private CommonDialog cameraDialog;
    private CommonDialog scanDialog;
    private int inviteCode;
    private int inviteEmail;
    private BroadcastReceiver codeEmailReceiver;
    /**
     * True when the last refresh reported inviteCode 0; while true, createClass opens the
     * invite-code page instead of the add-class page.
     */
    private boolean codeVerified = false;
    /**
     * True when the last refresh reported inviteEmail 0; while true, createExam opens the email
     * page instead of checking the camera permission.
     */
    private boolean emailVerified = false;
    private BroadcastReceiver examChangedReceiver;
    /**
     * The single row whose swipe-delete panel is currently open, or null; opening another row
     * closes this one first.
     */
    private ListScrollerLayout openScroller;
    private View rootView3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView3 = View.inflate(getContext(), R.layout.fragment_teacher_exame_list, null);
        // bindViews runs first so swipeLayout, the layouts and the adapter wrapper exist before
        // any list reply is handled.
        bindViews(rootView3);
        refreshList();
        registerReceivers();
        return rootView3;
    }


    /**
     * Both receivers are registered on the host activity, so onDetach must unregister them from
     * that same activity.
     */
    private void registerReceivers() {
        codeEmailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A value of 0, which is also the default when the extra is missing, clears
                // codeVerified; 1 clears emailVerified; any other value changes nothing.
                int codeOrEmail = intent.getIntExtra("codeOrEmail", 0);
                if (codeOrEmail == 0) {
                    codeVerified = false;
                } else if (codeOrEmail == 1) {
                    emailVerified = false;
                }
            }
        };
        IntentFilter filter1 = new IntentFilter("filter_code_or_email_success");
        activity.registerReceiver(codeEmailReceiver, filter1);

        examChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Another screen changed an exam, so page 1 is reloaded with the non-blocking
                // request variant.
                refreshListSilently();
            }
        };
        IntentFilter filter2 = new IntentFilter("filter_exam_changed");
        activity.registerReceiver(examChangedReceiver, filter2);
    }

    /**
     * Public entry point for a full reload of page 1.
     */
    public void onPrepared2() {
        refreshList();
    }

    /**
     * Differs from refreshListSilently only in the extra flag arguments given to requestData; both
     * use "refresh_code", so onSuccess handles their replies the same way.
     */
    private void refreshList() {
        currentPage = 1;
        String requestCode = "refresh_code";
        requestData("wr/testlist", new String[]{"currentPage"}, new String[]{currentPage + ""}, requestCode, this, true, true);
    }

    private void refreshListSilently() {
        currentPage = 1;
        String requestCode = "refresh_code";
        requestData("wr/testlist", new String[]{"currentPage"}, new String[]{currentPage + ""}, requestCode, this, false);
    }

    /**
     * Does not advance currentPage itself; it relies on the previous reply handler having already
     * moved it to the next unread page.
     */
    private void loadMore() {
        String requestCode = "loadmore_code";
        requestData("wr/testlist", new String[]{"currentPage"}, new String[]{currentPage + ""}, requestCode, this, false);
    }

    private void bindViews(View rootView) {
        createClassButton = rootView.findViewById(R.id.btn_create_class);
        createClassButton.setOnClickListener(this);
        audioPlayButton = rootView.findViewById(R.id.btn_audio_play);
        audioPlayButton.setOnClickListener(this);
        noClassLayout = rootView.findViewById(R.id.rl_no_class);
        createExamButton = rootView.findViewById(R.id.btn_create_exam);
        createExamButton.setOnClickListener(this);
        audioPlayButton2 = rootView.findViewById(R.id.btn_audio_play2);
        audioPlayButton2.setOnClickListener(this);
        noExamLayout = rootView.findViewById(R.id.rl_no_exam);
        recyclerView = rootView.findViewById(R.id.swipe_target);
        swipeLayout = rootView.findViewById(R.id.swipeToLoadLayout);
        haveListLayout = rootView.findViewById(R.id.rl_have_list);
        refreshText = rootView.findViewById(R.id.tvRefresh);
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新
                refreshListSilently();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        // Both gestures stay enabled; whether more data exists is shown only by the no-more footer
        // added in appendExamData.
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        CommonAdapter<ExamTeacherEntity.DataBean.ListBean> adapter = new CommonAdapter<ExamTeacherEntity.DataBean.ListBean>(getContext(), R.layout.item_exam_list, examList) {
            @Override
            protected void convert(ViewHolder holder, final ExamTeacherEntity.DataBean.ListBean item, final int position) {
                // Rows are recycled, so a panel left open on a reused row is closed before the row
                // is rebound.
                final ListScrollerLayout scroller = holder.getView(R.id.lsl_layout);
                if (scroller != null) {
                    scroller.closeIfOpen();
                }
                // Status 1 means this row's panel opened: it becomes openScroller, and a different
                // row that was open is closed first so only one stays open. Any other status
                // clears openScroller.
                scroller.setOnDeleteChangeListener(new ListScrollerLayout.OnDeleteChangeListener() {
                    @Override
                    public void onDeleteChanged(int status) {
                        if (status == 1) {
                            if (openScroller == null || openScroller.equals(scroller)) {
                                openScroller = scroller;
                            } else {
                                //关闭之前打开的view
                                openScroller.closeIfOpen();
                                openScroller = scroller;
                            }
                        } else {
                            openScroller = null;
                        }
                    }
                });
                holder.setText(R.id.tv_exam_title, item.getTitle());
                holder.setText(R.id.tv_exam_desc, item.getNewspaper_name());
                // Status 1 shows the in-progress label and 2 the ended label; any other value
                // leaves both labels as they were.
                final int status = item.getStatus();
                if (status == 1) {
                    holder.setVisible(R.id.tv_exam_status_end, false);
                    holder.setVisible(R.id.tv_exam_status_ing, true);
                } else if (status == 2) {
                    holder.setVisible(R.id.tv_exam_status_end, true);
                    holder.setVisible(R.id.tv_exam_status_ing, false);
                }
                // The bound position is kept so the success reply can remove the same row from
                // examList.
                holder.setOnClickListener(R.id.btn_exam_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(activity, "syls_2_10");
                        deletePosition = position;
                        showDeleteDialog(item);
                    }
                });
                holder.setOnClickListener(R.id.rl_exam_item_click, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics event differs by status, but both cases then go on to the
                        // detail page.
                        if (status == 1) {
                            MobclickAgent.onEvent(activity, "syls_2_12");
                        } else if (status == 2) {
                            MobclickAgent.onEvent(activity, "syls_2_13");
                        }
                        // A tap while some row's panel is open only closes that panel and does not
                        // open the exam.
                        if (openScroller != null && openScroller.closeIfOpen()) {
                            return;
                        }
                        openExamDetail(item.getTestId(), item.getPaperId(), item.getTitle());
                    }
                });
            }
        };
        headerFooterAdapter = new HeaderAndFooterWrapper(adapter);
        recyclerView.setAdapter(headerFooterAdapter);
        // closeIfOpen is called for its side effect; both branches return false, so the
        // RecyclerView still receives every touch.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (openScroller == null || !openScroller.closeIfOpen()) {
                    return false;
                }
                return false;
            }
        });
        addEventImage = rootView.findViewById(R.id.iv_exam_add_event);
        addEventImage.setOnClickListener(this);
        ButtonScaleUtils.setScaleOnTouch(addEventImage);
        ButtonScaleUtils.setScaleOnTouch(createClassButton);
        ButtonScaleUtils.setScaleOnTouch(audioPlayButton);
        ButtonScaleUtils.setScaleOnTouch(createExamButton);
        ButtonScaleUtils.setScaleOnTouch(audioPlayButton2);
    }

    /**
     * A new dialog is built on each call and kept in deleteDialog so onDetach can dismiss it; only
     * the right button sends the delete request.
     */
    private void showDeleteDialog(final ExamTeacherEntity.DataBean.ListBean item) {
        deleteDialog = new CommonDialog.Builder(activity)
                .setLeftText("我再想想")
                .setRightText("删除")
                .setMessage("您确定要删除该考试吗? 删除后, 将会清除该次考试的所有数据哦!")
                .create(new CommonDialog.ButtonListener() {
                    @Override
                    public void onLeftClick(View v, CommonDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onRightClick(View v, CommonDialog dialog) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // The endpoint string also serves as the request code, which is how
                        // onSuccess picks out the delete reply.
                        requestData("https://api.exam.example/he/teacher/wr/deltest", new String[]{"testId"},
                                new String[]{item.getTestId()}, "https://api.exam.example/he/teacher/wr/deltest", TeacherExamListFragment.this, true);
                    }
                });
        deleteDialog.show();
    }

    @Override
    public void onDetach() {
        // Dismisses any dialogs still showing and unregisters the receivers set up in
        // registerReceivers before the fragment leaves its activity.
        if (cameraDialog != null) {
            cameraDialog.dismiss();
            cameraDialog = null;
        }
        if (scanDialog != null) {
            scanDialog.dismiss();
            scanDialog = null;
        }
        if (codeEmailReceiver != null) {
            activity.unregisterReceiver(codeEmailReceiver);
        }
        if (examChangedReceiver != null) {
            activity.unregisterReceiver(examChangedReceiver);
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        super.onDetach();
    }

    /**
     * Packs testId and paperId into an H5 open-view description, serialises it to JSON and passes
     * it under "openViewJson" to the class-list H5 screen.
     */
    private void openExamDetail(String testId, String paperId, String title) {
        EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
        openViewData.url = ApiUrls.getBaseUrl() + ApiUrls.getTestInfoPath;
        openViewData.title = title;
        //是否加载H5的导航栏
        openViewData.localTitleBar = true;
        //传递参数
        HashMap<String, String> map = new HashMap<>();
        map.put("testId", testId);
        map.put("paperId", paperId);
        openViewData.data = map;
        String openJson = JsonUtils.toJson2(openViewData);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", openJson);
        Intent intent = new Intent(getContext(), ExamClassListH5Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // The two audio buttons share one branch, and create-exam shares its method with the add
        // menu.
        switch (view.getId()) {
            case R.id.btn_create_class:
                //创建班级
                createClass();
                break;
            case R.id.btn_audio_play2:
            case R.id.btn_audio_play:
                //音频播放
                MobclickAgent.onEvent(activity, "syls_2_4");
                requestCameraForAudio();
                break;
            case R.id.btn_create_exam:
                //创建考试
                MobclickAgent.onEvent(activity, "syls_2_5");
                createExam();
                break;
            case R.id.iv_exam_add_event:
                //添加
                if (openScroller != null && openScroller.closeIfOpen()) {
                    return;
                }
                MobclickAgent.onEvent(activity, "syls_2_6");
                showAddMenu();
                break;
        }
    }

    private void showAddMenu() {
        // The bottom menu is built once and reused on later taps; its two choices lead to the same
        // methods as the page buttons.
        if (addMenu == null) {
            addMenu = new BottomExamAudioDialog(activity, new BottomExamAudioDialog.ExamAudioListener() {
                @Override
                public void onCreateExam() {
                    createExam();
                }

                @Override
                public void onPlayAudio() {
                    requestCameraForAudio();
                }
            });
        }
        addMenu.show();
    }

    private void createExam() {
        // With emailVerified set, the email page is opened for a result using request code 1003,
        // and onActivityResult calls createExam again when it returns result code 1004.
        if (emailVerified) {
            //动态创建H5页面
            EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
            openViewData.url = ApiUrls.getBaseUrl() + ApiUrls.addMailUrl;
            openViewData.title = "验证邮箱";
            //是否加载H5的导航栏
            openViewData.localTitleBar = true;
            String openJson = JsonUtils.toJson2(openViewData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", openJson);
            Intent intent = new Intent(getContext(), InvitationCodeSettingH5Activity.class);
            intent.putExtras(bundle);
            this.startActivityForResult(intent, 1003);
        } else {
            MobclickAgent.onEvent(getContext(), "sy_1_8");
            // Permission request code 1 marks an exam scan, so onRequestPermissionsResult knows to
            // continue with startExamScan once the user grants it.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                startExamScan();
            }
        }
    }

    /**
     * Same flow as the exam path, but request code 2 tells onRequestPermissionsResult to continue
     * with startAudioScan.
     */
    private void requestCameraForAudio() {
        MobclickAgent.onEvent(getContext(), "sy_1_36");
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            startAudioScan();
        }
    }

    /**
     * When FeatureSwitch.isSupported returns true, the QR scanner opens with scan_type 0 for an
     * exam; otherwise the camera dialog is shown and kept so onDetach can dismiss it.
     */
    private void startExamScan() {
        if (FeatureSwitch.isSupported()) {
            Intent intent = new Intent(getContext(), QRScanActivity.class);
            intent.putExtra("scan_type", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            if (activity != null) {
                cameraDialog = ScanHelper.showCameraDialog(activity);
            }
        }
    }

    /**
     * Mirrors startExamScan with scan_type 1 and keeps the dialog in scanDialog instead.
     */
    private void startAudioScan() {
        if (FeatureSwitch.isSupported()) {
            Intent intent = new Intent(getContext(), QRScanActivity.class);
            intent.putExtra("scan_type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            if (activity != null) {
                scanDialog = ScanHelper.showCameraDialog(activity);
            }
        }
    }

    /**
     * The choice depends on codeVerified from the last refresh: true opens the invite-code H5
     * page, false opens the add-class H5 page with page_type "page_class_manage".
     */
    private void createClass() {
        MobclickAgent.onEvent(activity, "syls_2_3");
        if (codeVerified) {
            EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
            openViewData.url = ApiUrls.getBaseUrl() + ApiUrls.inputInviteCodeUrl;
            openViewData.title = "邀请码验证";
            //是否加载H5的导航栏
            openViewData.localTitleBar = true;
            String openJson = JsonUtils.toJson2(openViewData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", openJson);
            Intent intent = new Intent(getContext(), InvitationCodeSettingH5Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            //动态创建H5页面
            EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
            openViewData.url = ApiUrls.getBaseUrl() + ApiUrls.addClassPath;
            openViewData.title = "添加班级";
            //是否加载H5的导航栏
            openViewData.localTitleBar = true;
            String openJson = JsonUtils.toJson2(openViewData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", openJson);
            Intent intent = new Intent(activity, AddClassH5Activity.class);
            intent.putExtras(bundle);
            intent.putExtra("page_type", "page_class_manage");
            startActivity(intent);
        }
    }

    @Override
    public void onSuccess(String result, String requestCode) {
        // Request codes that match no case, such as an unknown one, are ignored.
        switch (requestCode) {
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                bindExamData(result);
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                appendExamData(result);
                break;
            case "https://api.exam.example/he/teacher/wr/deltest":
                // Success only when the reply's "delete" field is the string "1"; any other value,
                // or a missing field, shows the failure toast.
                if (TextUtils.equals("1", JsonUtils.optJsonString(result, "delete"))) {
                    MobclickAgent.onEvent(activity, "syls_2_11");
                    ToastUtils.showToast("删除成功");
                    // Removing the last exam triggers a full refresh, so bindExamData can switch
                    // to the no-exam layout rather than leave an empty list shown.
                    if (deletePosition != -1) {
                        examList.remove(deletePosition);
                        if (examList.size() != 0) {
                            headerFooterAdapter.notifyDataSetChanged();
                        } else {
                            refreshList();
                        }
                    }
                } else {
                    ToastUtils.showToast("删除失败");
                }
                break;
        }
    }

    private void bindExamData(String result) {
        // A null parse result leaves the screen, the flags and currentPage unchanged.
        ExamTeacherEntity.DataBean bean = JsonUtils.fromJson(result, ExamTeacherEntity.DataBean.class);
        if (bean != null) {
            inviteCode = bean.getInviteCode();
            inviteEmail = bean.getInviteEmail();
            // Values other than 0 or 1 leave the flag as it was; the same holds for inviteEmail
            // below.
            switch (bean.getInviteCode()) {
                case 0:
                    codeVerified = true;
                    break;
                case 1:
                    codeVerified = false;
                    break;
            }

            switch (bean.getInviteEmail()) {
                case 0:
                    emailVerified = true;
                    break;
                case 1:
                    emailVerified = false;
                    break;
            }
            // isClassEmpty 1 shows only the no-class layout and leaves currentPage unchanged.
            if (bean.getIsClassEmpty() == 1) {
                //不存在班级
                noClassLayout.setVisibility(View.VISIBLE);
                haveListLayout.setVisibility(View.GONE);
                noExamLayout.setVisibility(View.GONE);
            } else {
                //存在班级
                List<ExamTeacherEntity.DataBean.ListBean> list = bean.getList();
                // A non-empty page replaces examList entirely; an empty one shows the no-exam
                // layout instead.
                if (list.size() != 0) {
                    headerFooterAdapter.a(0);
                    haveListLayout.setVisibility(View.VISIBLE);
                    noClassLayout.setVisibility(View.GONE);
                    noExamLayout.setVisibility(View.GONE);
                    examList.clear();
                    examList.addAll(list);
                    headerFooterAdapter.notifyDataSetChanged();
                } else {
                    noExamLayout.setVisibility(View.VISIBLE);
                    haveListLayout.setVisibility(View.GONE);
                    noClassLayout.setVisibility(View.GONE);
                }
                // Advanced whenever the teacher has a class, even when the first page was empty,
                // so the next load-more asks for page 2.
                currentPage++;
            }
        }
    }

    /**
     * Load-more replies never change the layouts or the verification flags; they only extend the
     * list or mark its end.
     */
    private void appendExamData(String result) {
        ExamTeacherEntity.DataBean bean = JsonUtils.fromJson(result, ExamTeacherEntity.DataBean.class);
        if (bean != null) {
            List<ExamTeacherEntity.DataBean.ListBean> list = bean.getList();
            if (list.size() == 0) {
                // The footer count check keeps repeated empty pages from adding more than one
                // no-more footer.
                if (headerFooterAdapter.getFootersCount() == 0) {
                    View view = View.inflate(activity, R.layout.item_teacher_listenerandspeak_footer_no_more, null);
                    headerFooterAdapter.addFootView(view);
                }
            } else {
                headerFooterAdapter.a(0);
            }
            if (list.size() != 0) {
                examList.addAll(list);
                headerFooterAdapter.notifyDataSetChanged();
            }
            // Advanced even on an empty page, so each further load-more asks for the page after
            // that.
            currentPage++;
        }
    }

    @Override
    public void onFailure2(String code, String requestCode, String msg) {
        switch (requestCode) {
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                refreshText.setText("刷新失败");
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, goes straight to the default
        // handling.
        if (grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only the first result is checked, which matches the single CAMERA permission asked for;
        // request code 2 resumes the audio scan and 1 the exam scan.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //权限申请成功
            if (requestCode == 2) {
                startAudioScan();
            } else if (requestCode == 1) {
                startExamScan();
            }
            return;
        } else {
            //权限申请失败
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                ToastUtils.showToastRes(R.string.scan_camera_hint);
            } else {
                if (activity != null) {
                    cameraDialog = ScanHelper.showCameraDialog(activity);
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any child screen that returns 1004 starts createExam
        // again with the flags from the last refresh.
        if (1004 == resultCode) {
            createExam();
        }
    }
}

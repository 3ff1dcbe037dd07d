/*
 * Student screen that lists exams page by page in a swipe refresh and load-more list, and lets the
 * student open an exam's detail page or start a camera scan. Every network call goes through
 * BaseFragment.requestData with this fragment as the ResultListener. onSuccess and onFailure2
 * route each response by request code: refresh replaces the list, load-more appends to it, and the
 * describe code opens the detail screen for the last tapped item. currentPage is shared paging
 * state: it is reset to 1 before a refresh and advanced only in updatePageState after a page
 * arrives. Scanning first checks camera permission and resumes in onRequestPermissionsResult once
 * it is granted.
 */
package com.lanvifen.scansheet.fragment.exam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.exam.ScoreStudentH5Activity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.ExamTeacherEntity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.DateUtils;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 学生考卷列表界面
 */
public class StudentExamListFragment extends BaseFragment implements View.OnClickListener, ResultListener {

    /**
     * onSuccess and onFailure2 switch on these request codes. EXAM_DESCRIBE_STIDS serves both as a
     * request code and as the API path.
     */
    private static final String REFRESH_CODE = "refresh_code";
    private static final String LOAD_MORE_CODE = "loadmore_code";
    private static final String EXAM_DESCRIBE_STIDS = "wr/getpertestinfo";
    private RelativeLayout noExamLayout;
    private RelativeLayout haveListLayout;

    private RecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private ImageView successImage;
    private ImageView arrowImage;
    private TextView refreshText;
    private ProgressBar progressBar;
    private TextView footerText;
    private ImageView footerSuccessImage;
    private ProgressBar footerProgressBar;

    private HeaderAndFooterWrapper adapter;

    private List<ExamTeacherEntity.DataBean.ListBean> examList = new ArrayList<>();
    /**
     * Page number the next list request asks for. It starts at 1, refresh resets it to 1, and
     * updatePageState increments it after a successful page while more pages remain.
     */
    private int currentPage = 1;
    private ImageView playImage;
    private View rootView2;

    /**
     * Item last tapped. onSuccess reads it when the describe request returns, so the screen that
     * opens belongs to the most recent tap.
     */
    ExamTeacherEntity.DataBean.ListBean selectedBean;
    private Button playButton;

    /**
     * Replaces BaseFragment.onCreateView entirely. The view is inflated fresh on each call,
     * without the base layout id lookup, view caching or init hooks, and the first page load
     * starts at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = View.inflate(getContext(), R.layout.fragment_student_exame_list, null);
        bindViews(rootView2);
        onPrepared2();
        return rootView2;
    }

    /**
     * Initial load of page 1. A request code followed by two booleans resolves to the requestData
     * overload taking isShowDialog and isOffline, so this call shows the dialog and passes
     * isOffline as true.
     */
    private void onPrepared2() {
        currentPage = 1;
        requestData("wr/testlist", new String[]{"currentPage"},
                new String[]{currentPage + ""}, REFRESH_CODE, this, true, true);
    }

    /**
     * Pull-to-refresh reload of page 1 without the loading dialog; the swipe header shows progress
     * instead.
     */
    private void refreshList() {
        currentPage = 1;
        requestData("wr/testlist", new String[]{"currentPage"},
                new String[]{currentPage + ""}, REFRESH_CODE, this, false);
    }

    /**
     * Asks for currentPage as it stands, which updatePageState has already moved past the last
     * loaded page. A failed load leaves it unchanged, so the next pull retries the same page.
     */
    private void loadMore() {
        requestData("wr/testlist", new String[]{"currentPage"},
                new String[]{currentPage + ""}, LOAD_MORE_CODE, this, false);
    }

    private void bindViews(View view) {
        playButton = (Button) view.findViewById(R.id.btn_audio_play);
        playButton.setOnClickListener(this);
        noExamLayout = (RelativeLayout) view.findViewById(R.id.rl_no_exam);
        recyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
        swipeLayout = (SwipeToLoadLayout) view.findViewById(R.id.swipeToLoadLayout);

        playImage = (ImageView) view.findViewById(R.id.iv_play_audio);
        playImage.setOnClickListener(this);
        haveListLayout = (RelativeLayout) view.findViewById(R.id.rl_have_list);

        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });

        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter is wrapped so a footer can be added later. It reads examList directly, so
        // examList must be changed in place and followed by notifyDataSetChanged.
        adapter = new HeaderAndFooterWrapper(new CommonAdapter<ExamTeacherEntity.DataBean.ListBean>(getContext(), R.layout.item_exam_list_student, examList) {
            @Override
            protected void convert(ViewHolder holder, final ExamTeacherEntity.DataBean.ListBean bean, int position) {
                holder.setText(R.id.tv_exam_title, bean.getTitle());
                holder.setText(R.id.tv_exam_desc, bean.getNewspaper_name());
                holder.setText(R.id.tv_exam_create_time, DateUtils.formatMillisString(bean.getPublish_time(), "MM月dd日"));

                // Status 1 shows the in-progress label and status 2 the ended label. Any other
                // value leaves both labels as the recycled row had them.
                final int status = bean.getStatus();
                switch (status) {
                    case 1:
                        holder.setVisible(R.id.tv_exam_status_end, false);
                        holder.setVisible(R.id.tv_exam_status_ing, true);
                        break;
                    case 2:
                        holder.setVisible(R.id.tv_exam_status_end, true);
                        holder.setVisible(R.id.tv_exam_status_ing, false);
                        break;
                }
                holder.setOnClickListener(R.id.rl_exam_item_click, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (status == 1) {
                            MobclickAgent.onEvent(mContext, "syxs_2_3");
                        } else if (status == 2) {
                            MobclickAgent.onEvent(mContext, "syxs_2_4");
                        }

                        // The tap first logs an analytics event for status 1 or 2. It then stores
                        // the bean and requests its description with the dialog shown; the detail
                        // screen opens only when that request succeeds.
                        selectedBean = bean;
                        String url = ApiUrls.getBaseUrl() + EXAM_DESCRIBE_STIDS;
                        requestData(url, new String[]{"classId", "testId", "paperId", "isCheckDel"},
                                new String[]{bean.getClassId(), bean.getTestId(), bean.getPaperId(), "1"},
                                EXAM_DESCRIBE_STIDS, StudentExamListFragment.this, true);
                    }
                });
            }
        });
        recyclerView.setAdapter(adapter);
        ButtonScaleUtils.setScaleOnTouch(playButton);
        ButtonScaleUtils.setScaleOnTouch(playImage);

        refreshText = (TextView) view.findViewById(R.id.tvRefresh);
        arrowImage = (ImageView) view.findViewById(R.id.ivArrow);
        successImage = (ImageView) view.findViewById(R.id.ivSuccess);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.footer_progressbar);
        footerSuccessImage = (ImageView) view.findViewById(R.id.footer_ivSuccess);
        footerText = (TextView) view.findViewById(R.id.footer_tvLoadMore);

        // The refresh header and load-more footer are tinted white: 0xffffffff is opaque white in
        // ARGB, and the arrow, success icons and spinners switch to white drawables.
        refreshText.setTextColor(0xffffffff);
        arrowImage.setBackgroundResource(R.mipmap.twitter_pull_arrow_white);
        successImage.setBackgroundResource(R.mipmap.qq_refresh_success_white);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.shape_progressbar_refresh_white));
        footerProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.shape_progressbar_refresh_white));
        footerSuccessImage.setBackgroundResource(R.mipmap.qq_refresh_success_white);
        footerText.setTextColor(0xffffffff);
    }

    /**
     * Builds the H5 page descriptor with the target url, title, local title bar flag, the test,
     * paper and class ids as request data, and the status as a string in intentData. The
     * descriptor is serialized to JSON and passed to ScoreStudentH5Activity under the openViewJson
     * extra.
     */
    private void openExamInfo(ExamTeacherEntity.DataBean.ListBean bean) {
        EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
        openViewData.url = ApiUrls.getBaseUrl() + EXAM_DESCRIBE_STIDS;
        openViewData.title = bean.getTitle();
        openViewData.localTitleBar = true;

        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("testId", bean.getTestId());
        dataMap.put("paperId", bean.getPaperId());
        dataMap.put("classId", bean.getClassId());

        openViewData.data = dataMap;

        HashMap statusMap = new HashMap<>();
        statusMap.put("status", bean.getStatus() + "");
        openViewData.intentData = statusMap;

        String openViewJson = JsonUtils.toJson2(openViewData);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", openViewJson);

        Intent intent = new Intent(getContext(), ScoreStudentH5Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // The play button and the play image both start the camera scan flow.
        switch (v.getId()) {
            case R.id.btn_audio_play:
            case R.id.iv_play_audio:
                requestCameraAndScan();
                break;
        }
    }

    private void requestCameraAndScan() {
        MobclickAgent.onEvent(getContext(), "sy_1_36");
        // Scanning needs the camera permission. Without it, permission is requested with code 2,
        // and onRequestPermissionsResult resumes scanning when that code comes back granted.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    2);
        } else {
            startScan();
        }
    }

    /**
     * 进行扫描测试
     */
    private void startScan() {
        // FeatureSwitch chooses between two paths. One opens QRScanActivity with scan_type 1 and
        // FLAG_ACTIVITY_CLEAR_TOP, which clears any activities above an existing instance in the
        // task. The other shows the camera dialog from ScanHelper.
        if (FeatureSwitch.isSupported()) {
            Intent intent = new Intent(getContext(), QRScanActivity.class);
            intent.putExtra("scan_type", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            ScanHelper.showCameraDialog(getActivity());
        }
    }

    @Override
    public void onSuccess(String response, String requestCode) {
        // The swipe indicator is stopped before parsing, so it ends even when the body holds no
        // usable data. The describe response body is not read; success alone opens the detail
        // screen.
        switch (requestCode) {
            case REFRESH_CODE:
                swipeLayout.setRefreshing(false);
                onRefreshSuccess(response);
                break;
            case LOAD_MORE_CODE:
                swipeLayout.setLoadingMore(false);
                onLoadMoreSuccess(response);
                break;
            case EXAM_DESCRIBE_STIDS:
                openExamInfo(selectedBean);
                break;
        }
    }

    private void onRefreshSuccess(String response) {
        ExamTeacherEntity.DataBean data = JsonUtils.fromJson(response, ExamTeacherEntity.DataBean.class);
        if (data != null) {
            // An isClassEmpty of 1 hides both the list and the no-exam layout. Otherwise a
            // non-empty page replaces examList and updates paging, and an empty page shows the
            // no-exam layout.
            if (data.getIsClassEmpty() == 1) {
                haveListLayout.setVisibility(View.GONE);
                noExamLayout.setVisibility(View.GONE);
            } else {
                List<ExamTeacherEntity.DataBean.ListBean> list = data.getList();
                if (list.size() != 0) {//加载有任务
                    adapter.a(0);
                    haveListLayout.setVisibility(View.VISIBLE);
                    noExamLayout.setVisibility(View.GONE);
                    examList.clear();
                    examList.addAll(list);
                    adapter.notifyDataSetChanged();
                    updatePageState(data);
                } else {//加载无任务
                    noExamLayout.setVisibility(View.VISIBLE);
                    haveListLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    private void onLoadMoreSuccess(String response) {
        ExamTeacherEntity.DataBean data = JsonUtils.fromJson(response, ExamTeacherEntity.DataBean.class);
        if (data != null) {
            List<ExamTeacherEntity.DataBean.ListBean> list = data.getList();
            if (list != null) {
                // Appends the next page after the existing rows. A null data object or list leaves
                // both the rows and currentPage unchanged.
                examList.addAll(list);
                adapter.notifyDataSetChanged();
                updatePageState(data);
            }
        }
    }

    /**
     * Without page info nothing changes. Example with totalPage 3: refresh loads page 1 and
     * currentPage becomes 2. Load-more fetches page 2 and currentPage becomes 3. At the next load,
     * 3 equals totalPage, so load-more is disabled and a no-more footer is added. With totalPage 1
     * this happens right after the refresh.
     */
    private void updatePageState(ExamTeacherEntity.DataBean data) {
        if (data.getPage() != null) {
            if (data.getPage().getTotalPage() == currentPage) {
                swipeLayout.setLoadMoreEnabled(false);
                View footerNoMore = View.inflate(getActivity(), R.layout.item_student_listenerandspeak_footer_no_more, null);
                adapter.addFootView(footerNoMore);
            } else {
                adapter.a(0);
                swipeLayout.setLoadMoreEnabled(true);
                currentPage++;
            }
        }
    }

    @Override
    public void onFailure2(String response, String requestCode, String failureMessage) {
        // On failure only the swipe indicators are reset, and a failed refresh sets the header
        // text to a failure message. A failed describe request opens nothing.
        switch (requestCode) {
            case REFRESH_CODE:
                swipeLayout.setRefreshing(false);
                refreshText.setText("刷新失败");
                break;
            case LOAD_MORE_CODE:
                swipeLayout.setLoadingMore(false);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Android delivers empty result arrays when the permission request is interrupted; that
        // case goes straight to super.
        if (grantResults.length == 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Only the first result is checked, matching the single camera permission requested. A
        // grant for code 2 starts the scan and returns, and a denial shows a hint toast before
        // falling through to super.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 2:
                    startScan();
                    break;
            }
            return;
        } else {
            ToastUtils.showToastRes(R.string.scan_camera_hint);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

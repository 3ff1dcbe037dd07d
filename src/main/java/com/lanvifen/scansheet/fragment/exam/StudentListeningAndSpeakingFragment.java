/*
 * Shows a student's listening-and-speaking exam records as a paged list for one school year, and
 * lets the student open a result, start a scan or switch year. onCreateView sets up the views and
 * sends the first-page request. Each request goes through requestData and comes back to onSuccess
 * or onFailure2, where the request tag sends the response to showFirstPage, appendPage or the year
 * picker. listData, pageNo and yearId are shared state: a first-page load sets pageNo to 1 and
 * replaces listData, while each load-more appends rows and moves pageNo on through updatePaging. A
 * broadcast and a year chosen in the picker both reload the first page.
 */
package com.lanvifen.scansheet.fragment.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.QRScanActivity;
import com.lanvifen.scansheet.activity.exam.StuSelectYearActivity;
import com.lanvifen.scansheet.activity.questiontype.ExamResultDetailActivity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.ListenSpEntity;
import com.lanvifen.scansheet.entity.SelectTermEntity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StudentListeningAndSpeakingFragment extends BaseFragment implements View.OnClickListener, ResultListener {
    /**
     * Page number that the next load-more request asks for. It is set to 1 before each first-page
     * request and raised by updatePaging while more pages remain.
     */
    private int pageNo = 1;
    private RelativeLayout emptyView;

    private SwipeToLoadLayout swipeLayout;
    private AppBarLayout appBarLayout;
    private ImageView cameraTitleView;
    private ImageView cameraIconView;
    private HeaderAndFooterWrapper wrapperAdapter;
    private TextView yearTextView;
    private BroadcastReceiver receiver;
    /**
     * School year of the list on screen, taken from the last non-empty first-page response. It is
     * sent with load-more requests and passed to the year picker as the current choice.
     */
    private String yearId = "";
    /**
     * Backing list given to the adapter in initViews. It is changed in place and then notified, so
     * the adapter sees new rows without being rebuilt.
     */
    private List<ListenSpEntity.OutlistBean> listData = new ArrayList<>();
    private ScrollListener scrollListener;

    /**
     * Callbacks to the host: setBarColor follows the app bar offset, and onEmptyChanged reports
     * when the empty view replaces the list.
     */
    public interface ScrollListener {
        void setBarColor(int red, int green, float elevate);

        void onEmptyChanged(boolean emptyState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = View.inflate(getContext(), R.layout.fragment_student_listener_speaking, null);
        // initViews must run first, because initListeners2 and the response handlers use the view
        // fields and wrapperAdapter that it assigns.
        initViews(root);
        loadFirstPage();
        onPrepared2();
        initListeners2();
        return root;
    }


    private void onPrepared2() {
        // Any broadcast with the upload-success action reloads the first page through
        // refreshByYear.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshByYear("");
            }
        };
        IntentFilter filter = new IntentFilter("filter_upload_recording_success");
        if (getActivity() != null) {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * 注销广播
     */
    @Override
    public void onDetach() {
        // The receiver is registered only when an activity was attached in onPrepared2, so
        // unregistering is guarded the same way.
        if (receiver != null) {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(receiver);
            }
        }
        super.onDetach();
    }

    private void initViews(View root) {

        cameraIconView = root.findViewById(R.id.iv_camera_icon);
        emptyView = root.findViewById(R.id.rl_no_practice);
        swipeLayout = root.findViewById(R.id.swipeToLoadLayout);

        cameraTitleView = root.findViewById(R.id.iv_camera_title);

        RecyclerView recyclerView = root.findViewById(R.id.swipe_target);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Every row uses the single OutlistAdapterDelegate. The adapter is wrapped so updatePaging
        // can add a footer view below the rows.
        MultiItemTypeAdapter adapter = new MultiItemTypeAdapter(getContext(), listData);
        adapter.addItemViewDelegate(new OutlistAdapterDelegate());
        wrapperAdapter = new HeaderAndFooterWrapper(adapter);
        recyclerView.setAdapter(wrapperAdapter);

        ProgressBar progressBar = root.findViewById(R.id.footer_progressbar);
        ImageView ivSuccess = root.findViewById(R.id.footer_ivSuccess);
        TextView tvLoadMore = root.findViewById(R.id.footer_tvLoadMore);
        // Sets the load-more footer's spinner, success icon and text to their white variants.
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.shape_progressbar_refresh_white));
        ivSuccess.setBackgroundResource(R.mipmap.qq_refresh_success_white);
        tvLoadMore.setTextColor(Color.WHITE);

        appBarLayout = root.findViewById(R.id.appbar);
        yearTextView = root.findViewById(R.id.tv_select_year);

    }

    private void initListeners2() {
        ButtonScaleUtils.setScaleOnTouch(cameraIconView);
        ButtonScaleUtils.setScaleOnTouch(cameraTitleView);
        cameraTitleView.setOnClickListener(this);
        cameraIconView.setOnClickListener(this);
        yearTextView.setOnClickListener(this);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The host gets elevate 255 while the offset is at or above -290, and 15 once the
                // bar has scrolled further up.
                if (verticalOffset >= -290) {
                    if (scrollListener != null) {
                        scrollListener.setBarColor(0, 0, 255);
                    }
                } else {
                    if (scrollListener != null) {
                        scrollListener.setBarColor(0, 0, 15);
                    }
                }
                // Fraction of the app bar still showing, used for the title's scale and alpha. For
                // example, with a scroll range of 400 and an offset of -100 it is 1 - 0.25 = 0.75;
                // at offset 0 it is 1, and at -400 it is 0.
                float percentage = 1 - Math.abs(verticalOffset / (float) appBarLayout.getTotalScrollRange());
                LogUtils.d("onOffsetChanged", "==============" + percentage);
                cameraTitleView.setScaleX(percentage);
                cameraTitleView.setScaleY(percentage);
                cameraTitleView.setAlpha(percentage);
            }
        });
        // A load-more gesture requests page pageNo for the current yearId. The response arrives in
        // onSuccess under load_more_code.
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }

        });

        // The click position is used directly as the index into listData to pick the exam to open.
        wrapperAdapter.a(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                MobclickAgent.onEvent(getActivity(), "syxs_2_16");
                openResultDetail(listData.get(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_camera_icon:
                MobclickAgent.onEvent(getActivity(), "syxs_2_17");
                // 记录统计后同样打开扫码
            case R.id.iv_camera_title:
                openScanner();
                break;
            case R.id.tv_select_year:
                showYearPicker();
                break;
            default:
                break;
        }
    }

    private void openResultDetail(ListenSpEntity.OutlistBean bean) {
        // 跳入考试结果详情界面
        EkwH5OpenViewData eh = new EkwH5OpenViewData();
        // The detail page reads examId and renderpage from this map. The whole EkwH5OpenViewData
        // is sent to ExamResultDetailActivity as JSON under the openViewJson extra.
        HashMap<String, String> map = new HashMap<>();
        map.put("examId", bean.getId());
        map.put("renderpage", "ResView-index-student_answer");
        eh.url = ApiUrls.getBaseUrl() + ApiUrls.getPagePath;
        eh.localTitleBar = false;
        eh.data = map;
        String str = JsonUtils.toJson2(eh);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", str);
        Intent intent = new Intent(getContext(), ExamResultDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    private void showYearPicker() {
        // 获取学年列表
        requestData("https://api.exams.example/he/student/ls/getyearlist", new String[]{}, new
                String[]{}, this, true);
    }

    private void openScanner() {
        Intent intent = new Intent(getContext(), QRScanActivity.class);
        // The scanner is opened with scan_type 3 and FLAG_ACTIVITY_CLEAR_TOP.
        intent.putExtra("scan_type", 3);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Request tags that onSuccess and onFailure2 switch on to tell a first-page response from a
     * load-more one.
     */
    private final static String refresh_code = "refresh_code";
    private final static String load_more_code = "load_more_code";


    private void loadFirstPage() {
        pageNo = 1;
        // The first load sends an empty yearId and no currentPage. It passes an extra boolean that
        // refreshByYear does not pass.
        requestData("ls/intellilist", new String[]{"yearId"}, new String[]{""}, refresh_code, this, true, true);
    }

    private void refreshByYear(String yearId) {
        pageNo = 1;
        requestData("ls/intellilist", new String[]{"yearId"}, new String[]{yearId}, refresh_code, this, false);
    }


    /**
     * pageNo was already moved on by updatePaging, so this asks for the page after the last one
     * shown.
     */
    private void loadNextPage() {
        requestData("ls/intellilist", new String[]{"currentPage", "yearId"}, new String[]{pageNo + "", yearId},
                load_more_code, this, false);
    }

    @Override
    public void onSuccess(String response, String requestTag) {
        // The year-list request is matched by a case on its own URL string, not by one of the two
        // tag constants.
        switch (requestTag) {
            case refresh_code:
                swipeLayout.setRefreshing(false);
                showFirstPage(response);
                break;
            case load_more_code:
                swipeLayout.setLoadingMore(false);
                appendPage(response);
                break;
            case "https://api.exams.example/he/student/ls/getyearlist":
                // 学年列表接口
                SelectTermEntity entity = JsonUtils.fromJson(response, SelectTermEntity.class);
                // The picker opens only when there is more than one term to choose from. With zero
                // or one term a toast says there are no practice records for other years.
                if (entity != null && entity.getTermBean() != null && entity.getTermBean().size() > 1) {
                    Intent intent = new Intent(activity, StuSelectYearActivity.class);
                    intent.putExtra("mYearIDStr", yearId);
                    intent.putExtra("SelectTermEntity", entity);
                    // The chosen year comes back in onActivityResult.
                    startActivityForResult(intent, 1009);
                } else {
                    ToastUtils.showToast("无其他学年练习记录");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFailure2(String response, String requestTag, String reason) {
        // On failure only the spinners stop. listData and pageNo stay as they were, so the next
        // load-more asks for the same page again.
        switch (requestTag) {
            case refresh_code:
                swipeLayout.setRefreshing(false);
                break;
            case load_more_code:
                swipeLayout.setLoadingMore(false);
                break;
            default:
                break;
        }
    }

    private void showFirstPage(String response) {

        ListenSpEntity entity = JsonUtils.fromJson(response, ListenSpEntity.class);
        // The list is cleared before the check, so an empty or unparsable response leaves no old
        // rows behind the empty view.
        listData.clear();
        if (entity != null && entity.getOutlist() != null && entity.getOutlist().size() != 0) {
            // yearId and the year label are updated only for a non-empty response.
            yearId = entity.getYear().getId();
            yearTextView.setText(entity.getYear().getName());
            wrapperAdapter.a(0);
            emptyView.setVisibility(View.GONE);
            swipeLayout.setVisibility(View.VISIBLE);
            appBarLayout.setVisibility(View.VISIBLE);
            listData.addAll(entity.getOutlist());
            wrapperAdapter.notifyDataSetChanged();
            updatePaging(entity);
        } else {
            showEmptyState();
        }
    }

    private void showEmptyState() {
        // Load-more is turned off so no page request is made while the empty view is showing.
        swipeLayout.setLoadMoreEnabled(false);
        emptyView.setVisibility(View.VISIBLE);
        swipeLayout.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.GONE);
        if (scrollListener != null) {
            scrollListener.onEmptyChanged(true);
        }
    }

    private void appendPage(String response) {
        ListenSpEntity entity = JsonUtils.fromJson(response, ListenSpEntity.class);
        // Unlike showFirstPage, an empty outlist here still reaches updatePaging. A null entity or
        // null outlist leaves the list and pageNo unchanged.
        if (entity != null && entity.getOutlist() != null) {
            listData.addAll(entity.getOutlist());
            wrapperAdapter.notifyDataSetChanged();
            updatePaging(entity);
        }
    }

    private void updatePaging(ListenSpEntity entity) {
        if (entity.getPage() != null) {
            // Example with totalPage 3: the first page leaves pageNo at 2, a load-more of page 2
            // leaves it at 3, and when page 3 arrives 3 equals pageNo, so load-more stops and the
            // no-more footer is added. A response without page info changes nothing.
            if (entity.getPage().getTotalPage() == pageNo) {
                swipeLayout.setLoadMoreEnabled(false);
                View footer = View.inflate(getActivity(), R.layout.item_student_listenerandspeak_footer_no_more, null);
                wrapperAdapter.addFootView(footer);
            } else {
                wrapperAdapter.a(0);
                swipeLayout.setLoadMoreEnabled(true);
                pageNo++;
            }
        }
    }


    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is acted on when resultCode equals 1009 and the intent carries a non-null
        // select_year term. Its id reloads the first page for that year.
        if (1009 == resultCode && data != null) {
            SelectTermEntity.TermBean bean = (SelectTermEntity.TermBean) data.getSerializableExtra("select_year");
            if (bean == null) {
                return;
            }
            refreshByYear(bean.getId());
        }
    }

    /**
     * The only view type: isForViewType accepts every row and binds exam title, time, score and
     * answer count into item_listen_speak_stu.
     */
    public class OutlistAdapterDelegate implements ItemViewDelegate<ListenSpEntity.OutlistBean> {


        @Override
        public int getItemViewLayoutId() {
            return R.layout.item_listen_speak_stu;
        }

        @Override
        public boolean isForViewType(ListenSpEntity.OutlistBean listenSpBean, int position) {
            return true;
        }

        @Override
        public void convert(ViewHolder holder, ListenSpEntity.OutlistBean outlistBean, int position) {
            holder.setText(R.id.tv_exam_title, outlistBean.getTitle());
            holder.setText(R.id.tv_exam_time, outlistBean.getSubTitle());
            holder.setText(R.id.tv_exam_score, outlistBean.getScore());
            holder.setText(R.id.tv_answer_count, outlistBean.getAnswerCount());
            // With exactly one answer the label reads "score"; with any other count it reads
            // "latest score", since the score shown is the most recent attempt.
            if (outlistBean.getAnswerCount().equals("1")) {
                holder.setText(R.id.tv_score_txt, "得分");
            } else {
                holder.setText(R.id.tv_score_txt, "最新得分");
            }
        }
    }

}

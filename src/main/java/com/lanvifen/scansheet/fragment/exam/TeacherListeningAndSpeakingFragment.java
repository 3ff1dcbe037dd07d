/*
 * Shows a teacher's paged list of student listening-and-speaking practice records, grouped by
 * archive with a date title row before each group, plus a help link and a slide-in panel that
 * leads to the teacher's own practice notes. The first load, pull-to-refresh and an upload-success
 * broadcast all request page 1 under "refresh_code". Load-more asks for currentPage under
 * "loadmore_code", and each answer is handled in onSuccess or onFailure according to that code.
 * Each parsed page goes through mergeArchiveGroups, which tags rows as records or titles before
 * they join dataList, the list the adapter draws. currentPage advances after every parsed answer,
 * so it names the next page to fetch.
 */
package com.lanvifen.scansheet.fragment.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.exam.MyExerciseNotesActivity;
import com.lanvifen.scansheet.activity.questiontype.ExamResultDetailActivity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.ListenerTeacherEntity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.DateUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.view.AttachWindowRightView;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 教师听说练习列表
 */
public class TeacherListeningAndSpeakingFragment extends BaseFragment implements View.OnClickListener, ResultListener {
    private View rootView;//根view
    private AttachWindowRightView attachWindow;
    private TextView howToUseView, refreshView;
    private RelativeLayout noRecordLayout, studentRecordLayout, myPracticeLayout;
    private RecyclerView recyclerView;//swipetoload里的目标view
    private SwipeToLoadLayout swipeLayout;//swipetoloadlayout控件
    /**
     * Reset to 1 before each refresh and incremented after every parsed response; after a refresh
     * of page 1 it is 2, so the next load-more asks for page 2.
     */
    private int currentPage = 1;//下一页的当前页码
    /**
     * Kept so onDetach can unregister it and so registerUploadReceiver can avoid registering
     * twice.
     */
    private BroadcastReceiver uploadReceiver;
    private HeaderAndFooterWrapper adapterWrapper;
    /**
     * Backing list shared by the adapter, the item click handler and mergeArchiveGroups; it mixes
     * date title rows (type 0) with record rows (type 1).
     */
    private List<ListenerTeacherEntity.DataBean.OutlistBean> dataList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getContext(), R.layout.fragment_teacher_listener_speaking, null);
        initViews(rootView);
        loadInitialData();
        registerUploadReceiver();
        return rootView;
    }

    /**
     * 录音上传成功后刷新列表
     */
    private void registerUploadReceiver() {
        // Returning early keeps one registration per receiver; onDetach nulls the field so a later
        // onCreateView can register again.
        if (uploadReceiver != null) {
            return;
        }
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshData();
            }
        };
        // Only broadcasts with this action reach the receiver, and each one calls refreshData,
        // reloading from page 1.
        IntentFilter filter = new IntentFilter("filter_upload_recording_success");
        getActivity().registerReceiver(uploadReceiver, filter);
    }

    private void loadInitialData() {
        // Both boolean flags compare currentPage to 1 right after it is set to 1, so they are true
        // here, while refreshData and loadMoreData pass false.
        currentPage = 1;
        requestData("https://capi.example/he/teacher/ls/stuintellilist", new String[]{"currentPage"},
                new String[]{"" + currentPage}, "refresh_code", this, currentPage == 1, currentPage == 1);
    }

    private void refreshData() {
        currentPage = 1;
        requestData("https://capi.example/he/teacher/ls/stuintellilist", new String[]{"currentPage"},
                new String[]{"" + currentPage}, "refresh_code", this, false);
    }

    /**
     * Does not touch currentPage; it sends whatever page the last parsed response left, so a
     * failed load-more asks for the same page again.
     */
    private void loadMoreData() {
        requestData("https://capi.example/he/teacher/ls/stuintellilist", new String[]{"currentPage"},
                new String[]{"" + currentPage}, "loadmore_code", this, false);
    }

    /**
     * 初始化控件
     */
    private void initViews(View view) {
        attachWindow = view.findViewById(R.id.awrv_view);
        howToUseView = view.findViewById(R.id.tv_how_to_use);
        refreshView = view.findViewById(R.id.tvRefresh);
        noRecordLayout = view.findViewById(R.id.rl_no_record);
        studentRecordLayout = view.findViewById(R.id.rl_student_record);

        //右边距设为负值，使视图向右移出屏幕
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attachWindow.getLayoutParams();
        // The dimension in pixels is negated, so the panel is pushed that far past the right edge
        // and starts hidden.
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.m93dp) * -1;
        attachWindow.setLayoutParams(params);
        int moveSize = getResources().getDimensionPixelSize(R.dimen.m93dp);
        // The view gets the same pixel distance as its move size, matching how far it sits off
        // screen.
        attachWindow.setmMoveSize(moveSize);

        howToUseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "syls_2_56");
                openHelpPage();
            }
        });
        myPracticeLayout = view.findViewById(R.id.rl_my_practice_record);
        // Routed to this fragment's onClick, which switches on the view id.
        myPracticeLayout.setOnClickListener(this);

        ButtonScaleUtils.setScaleOnTouch(myPracticeLayout);
        ButtonScaleUtils.setScaleOnTouch(howToUseView);

        recyclerView = view.findViewById(R.id.swipe_target);
        swipeLayout = view.findViewById(R.id.swipeToLoadLayout);

        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });
        //设置刷新和加载更多都可用
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter picks a delegate per row by type: ListenItemDelegate takes type 1 and
        // TimeHeaderDelegate takes type 0, so every row in dataList needs one of these values,
        // which mergeArchiveGroups sets.
        MultiItemTypeAdapter adapter = new MultiItemTypeAdapter(getContext(), dataList);
        adapter.addItemViewDelegate(new ListenItemDelegate());
        adapter.addItemViewDelegate(new TimeHeaderDelegate());
        adapterWrapper = new HeaderAndFooterWrapper(adapter);
        adapterWrapper.a(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                MobclickAgent.onEvent(getActivity(), "syls_2_75");
                // dataList is indexed at position minus one, in line with the single header view
                // added to the wrapper below.
                openExamResult(dataList.get(position - 1));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        //添加头部
        View headerView = View.inflate(getActivity(), R.layout.item_teacher_listenerandspeak_title, null);
        // One header is added once and never removed, so it stays above the rows across refreshes.
        adapterWrapper.addHeaderView(headerView);
        recyclerView.setAdapter(adapterWrapper);
    }

    /**
     * 打开题目的结果页
     */
    private void openExamResult(ListenerTeacherEntity.DataBean.OutlistBean bean) {
        // Type 0 rows are date titles made by mergeArchiveGroups with only archive_time set, so
        // tapping one opens nothing.
        if (bean.getType() == 0) {
            return;
        }
        EkwH5OpenViewData data = new EkwH5OpenViewData();
        data.url = ApiUrls.stuIntelliDetailUrl;
        data.localTitleBar = false;
        // combo and archive_time go in as strings, id as getId returns it; the map becomes the
        // data part of the serialized description.
        HashMap map = new HashMap();
        map.put("id", bean.getId());
        map.put("combo", "" + bean.getCombo());
        map.put("archive_time", "" + bean.getArchive_time());
        data.data = map;
        String json = JsonUtils.toJson(data);
        Bundle bundle = new Bundle();
        // The whole page description travels as one JSON string under the "openViewJson" key.
        bundle.putString("openViewJson", json);
        Intent intent = new Intent(getContext(), ExamResultDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 打开使用操作指南
     */
    private void openHelpPage() {
        EkwH5OpenViewData data = new EkwH5OpenViewData();
        // The guide URL is the base URL plus the guide path, handed to the generic H5 screen
        // through the same "openViewJson" extra.
        data.url = ApiUrls.getBaseUrl() + ApiUrls.operatingGuidePath;
        data.localTitleBar = false;
        String json = JsonUtils.toJson(data);

        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", json);
        Intent intent = new Intent(getContext(), BaseH5Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 打开我的练习记录
     */
    private void openMyNotes() {
        startActivity(new Intent(getContext(), MyExerciseNotesActivity.class));
    }

    @Override
    public void onSuccess(String t, String requestCode) {
        // Each branch first stops its own spinner, so the layout leaves the loading state even if
        // parsing yields nothing; any other code is ignored.
        switch (requestCode) {
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                handleRefreshResult(t);
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                handleLoadMoreResult(t);
                break;
        }
    }

    /**
     * 处理加载更多数据成功的结果
     */
    private void handleLoadMoreResult(String t) {
        // A null parse result leaves the list, the footer and currentPage unchanged, so the next
        // load-more asks for the same page.
        ListenerTeacherEntity.DataBean dataBean = JsonUtils.fromJson(t, ListenerTeacherEntity.DataBean.class);
        if (dataBean != null) {
            List<ListenerTeacherEntity.DataBean.OutlistBean> outList = dataBean.getOutlist();
            // The current dataList is passed so the first new record is compared with the last
            // shown one, avoiding a second date title across the page boundary.
            List<ListenerTeacherEntity.DataBean.OutlistBean> mArchiveList = mergeArchiveGroups(outList, dataList);
            //没有新数据时添加“没有更多”的尾部footerview，以前的旧数据不变
            if (mArchiveList.size() == 0) {
                // The count check keeps repeated empty pages from stacking several "no more"
                // footers.
                if (adapterWrapper.getFootersCount() == 0) {
                    View footerView = View.inflate(getActivity(), R.layout.item_teacher_listenerandspeak_footer_no_more, null);
                    adapterWrapper.addFootView(footerView);
                }
            } else {
                adapterWrapper.a(0);
            }
            dataList.addAll(mArchiveList);
            adapterWrapper.notifyDataSetChanged();
            // Incremented even when the page was empty, so each further load-more after the footer
            // appears requests the next page number.
            currentPage++;
        }
    }

    /**
     * 处理刷新数据成功的结果
     */
    private void handleRefreshResult(String t) {
        ListenerTeacherEntity.DataBean dataBean = JsonUtils.fromJson(t, ListenerTeacherEntity.DataBean.class);
        if (dataBean != null) {
            // Clearing before the merge makes mergeArchiveGroups see an empty old list, so the
            // first record of the page gets a date title.
            dataList.clear();
            List<ListenerTeacherEntity.DataBean.OutlistBean> outList = dataBean.getOutlist();
            List<ListenerTeacherEntity.DataBean.OutlistBean> mArchiveList = mergeArchiveGroups(outList, dataList);
            //没有数据时显示无记录的页面
            if (mArchiveList.size() == 0) {
                // An empty first page swaps the list area for the no-record layout.
                noRecordLayout.setVisibility(View.VISIBLE);
                studentRecordLayout.setVisibility(View.GONE);
            } else {
                adapterWrapper.a(0);
                noRecordLayout.setVisibility(View.GONE);
                studentRecordLayout.setVisibility(View.VISIBLE);
                dataList.addAll(mArchiveList);
                adapterWrapper.notifyDataSetChanged();
            }
            // After a parsed refresh currentPage goes from 1 to 2, the page the next load-more
            // fetches.
            currentPage++;
        }
    }


    /**
     * 按archive_id分组，每组前插入一个时间标题项
     */
    private List<ListenerTeacherEntity.DataBean.OutlistBean> mergeArchiveGroups(List<ListenerTeacherEntity.DataBean.OutlistBean> outList, List<ListenerTeacherEntity.DataBean.OutlistBean> dataList) {
        ListenerTeacherEntity.DataBean.OutlistBean tempBean;
        // Builds a new list in page order: each record is set to type 1, and a type 0 title with
        // that record's archive_time is inserted whenever its archive_id differs from the row
        // before it. For the first record, the row before is the last entry of dataList, or none
        // when dataList is empty. Example: old list ends with archive_id 5 and the page holds ids
        // 5, 5, 7, giving record, record, title, record. Records are changed in place, and
        // dataList itself is not modified here.
        ArrayList<ListenerTeacherEntity.DataBean.OutlistBean> mArchiveList = new ArrayList<>();
        // An empty outList gives an empty result, which both callers treat as no data.
        for (int i = 0; i < outList.size(); i++) {
            tempBean = outList.get(i);
            if (i != 0) {
                //除第一个外，本项的archive_id和本项的前一项不一样，需要将一个title插入前面
                if (tempBean.getArchive_id() != outList.get(i - 1).getArchive_id()) {
                    //插入timetitle
                    ListenerTeacherEntity.DataBean.OutlistBean titleBean = new ListenerTeacherEntity.DataBean.OutlistBean();
                    titleBean.setType(0);
                    // A title takes the time of the first record in its group, which
                    // TimeHeaderDelegate shows as a date.
                    titleBean.setArchive_time(tempBean.getArchive_time());
                    mArchiveList.add(titleBean);
                    tempBean.setType(1);
                    mArchiveList.add(tempBean);
                } else {
                    //数据为同一组，直接设置为item类型
                    tempBean.setType(1);
                    mArchiveList.add(tempBean);
                }
            } else {
                //第一个，第一项的archive_id和旧数据的最后一项比，判断是否需要插入time item
                if (dataList.size() != 0) {
                    //有内容，获取旧数据中的最后一项
                    ListenerTeacherEntity.DataBean.OutlistBean mOutListBean = dataList.get(dataList.size() - 1);
                    // The last entry of dataList is a record, because titles are only ever added
                    // directly before a record, so its archive_id is the one set by the server
                    // data.
                    if (tempBean.getArchive_id() != mOutListBean.getArchive_id()) {
                        //和最后一项不一样，插入time item
                        ListenerTeacherEntity.DataBean.OutlistBean titleBean = new ListenerTeacherEntity.DataBean.OutlistBean();
                        titleBean.setType(0);
                        titleBean.setArchive_time(tempBean.getArchive_time());
                        mArchiveList.add(titleBean);
                        tempBean.setType(1);
                        mArchiveList.add(tempBean);
                    } else {
                        tempBean.setType(1);
                        mArchiveList.add(tempBean);
                    }
                } else {
                    //旧数据为空时
                    ListenerTeacherEntity.DataBean.OutlistBean titleBean = new ListenerTeacherEntity.DataBean.OutlistBean();
                    titleBean.setType(0);
                    titleBean.setArchive_time(tempBean.getArchive_time());
                    mArchiveList.add(titleBean);
                    tempBean.setType(1);
                    mArchiveList.add(tempBean);
                }
            }
        }
        return mArchiveList;
    }

    @Override
    public void onFailure(String t, String code, String msg) {
        // A failed refresh stops the spinner and puts "刷新失败" into refreshView; a failed load-more
        // only stops its spinner and leaves currentPage, so the same page is requested next time.
        switch (code) {
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                //刷新失败
                refreshView.setText("刷新失败");
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                break;
        }
    }

    /**
     * 点击控件的监听
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_my_practice_record:
                MobclickAgent.onEvent(getActivity(), "syls_2_57");
                // The first tap slides the panel in, and a tap while it is showing opens the
                // practice notes screen.
                if (!attachWindow.isShowing()) {
                    attachWindow.show();
                } else {
                    openMyNotes();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        // Unregistered from the activity it was registered with; nulling the field lets
        // registerUploadReceiver add a fresh one if the view is created again.
        if (uploadReceiver != null) {
            getActivity().unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
        super.onDetach();
    }

    /**
     * 分组的时间标题项
     */

    public class TimeHeaderDelegate implements ItemViewDelegate<ListenerTeacherEntity.DataBean.OutlistBean> {
        @Override
        public int getItemViewLayoutId() {
            return R.layout.item_teacher_listenerandspeak_time;
        }

        @Override
        public boolean isForViewType(ListenerTeacherEntity.DataBean.OutlistBean item, int position) {
            // Matches only the title rows that mergeArchiveGroups creates.
            return item.getType() == 0;
        }

        @Override
        public void convert(ViewHolder holder, ListenerTeacherEntity.DataBean.OutlistBean bean, int position) {
            // archive_time is turned into a string and formatted with a year-month-day pattern
            // written with Chinese characters.
            holder.setText(R.id.tv_practice_time, DateUtils.formatMillisString(bean.getArchive_time() + "", "yyyy年MM月dd日"));
        }
    }

    /**
     * 听说练习条目
     */

    public class ListenItemDelegate implements ItemViewDelegate<ListenerTeacherEntity.DataBean.OutlistBean> {
        @Override
        public int getItemViewLayoutId() {
            return R.layout.item_teacher_listenerandspeak_list;
        }

        @Override
        public boolean isForViewType(ListenerTeacherEntity.DataBean.OutlistBean item, int position) {
            return item.getType() == 1;
        }

        @Override
        public void convert(ViewHolder holder, ListenerTeacherEntity.DataBean.OutlistBean bean, int position) {
            holder.setText(R.id.tv_audio_title, bean.getTitle());
            int combo = bean.getCombo();
            // A combo of 0 hides the badge and 1 shows it; any other value leaves the visibility
            // that a recycled holder last had.
            if (combo == 0) {
                holder.setVisible(R.id.tv_audio_combo, false);
            } else if (combo == 1) {
                holder.setVisible(R.id.tv_audio_combo, true);
            }
            holder.setText(R.id.tv_audio_desc, bean.getNewspaper_name());
            // The participant count gets a "人" suffix and the score rate a percent sign, both
            // shown as received.
            holder.setText(R.id.tv_audio_num, bean.getUser_num() + "人");
            holder.setText(R.id.tv_audio_rate, bean.getScore_rate() + "%");
        }
    }

}

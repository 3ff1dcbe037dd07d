/*
 * Shows a teacher's listening and speaking training records as a paged list. The list is refreshed
 * by pull, extended by load more, and reloaded when an upload-success broadcast arrives. Each
 * request posts a page number, and the reply comes back in onSuccess or onFailure2 under a refresh
 * or load-more tag. Incoming rows pass through buildItemsWithHeaders, which inserts a date row
 * before each run of items from a new archive; two view delegates then pick each row's layout from
 * the type that method sets. The top bar also opens photo recognition after a camera permission
 * check.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnLoadMoreListener;
import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.questiontype.ExamResultDetailActivity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.ListenerTeacherEntity;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.DateUtils;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.view.AttachWindowRightView;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ItemViewDelegate;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @func 听说训练列表
 */
public class ListeningAndSpeakingTrainingActivity extends BaseNetActivity implements View.OnClickListener, ResultListener {

    private RelativeLayout myPracticeLayout;
    private TextView howToUseView;
    /**
     * Menu view placed past the right edge in initViews. A practice-record click shows it while it
     * is hidden; only a click while it is showing opens the notes screen.
     */
    private AttachWindowRightView moreMenu;
    private RelativeLayout noRecordLayout;
    private RelativeLayout recordLayout;
    private SwipeToLoadLayout swipeLayout;
    private RecyclerView recyclerView;
    private HeaderAndFooterWrapper<ListenerTeacherEntity.DataBean.OutlistBean> wrapperAdapter;
    /**
     * Backing list handed to the adapter in initViews. It holds item rows and date rows in display
     * order, and code here changes it in place and then calls notifyDataSetChanged.
     */
    private List<ListenerTeacherEntity.DataBean.OutlistBean> outlistItems = new ArrayList<>();
    private TextView refreshHint;
    /**
     * Kept so onDestroy can unregister it.
     */
    private BroadcastReceiver uploadReceiver;

    /**
     * Next page to request. It is 1 after a refresh and goes up by one after each response that
     * parses. For example, a refresh asks for 1 and sets 2, then load more asks for 2 and sets 3.
     */
    private int currentPage = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening_and_speaking_training);
        initTopBar();
        initViews();
        loadFirstPage();
        registerUploadReceiver();
    }

    private void initTopBar() {
        TextView titleView = findViewById(R.id.tv_topbar_title);
        titleView.setText("听说训练");
        findViewById(R.id.image_topbar_left)
                .setOnClickListener(this);
        ImageView imageTopbarRight = findViewById(R.id.image_topbar_right);
        imageTopbarRight.setImageResource(R.drawable.ic_camera_black);
        // The right top-bar icon is routed by onClick to onCameraClick.
        imageTopbarRight.setOnClickListener(this);
        ImmersionBar.with(this)
                .statusBarColor(R.color.bg_white_color)
                .statusBarDarkFont(true)
                .init();

    }


    private void registerUploadReceiver() {
        // Any broadcast with this action reloads the list from page 1, so newly uploaded records
        // appear.
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //上传成功，需重新拉去数据
                refreshList();
            }
        };
        IntentFilter filter = new IntentFilter("filter_upload_recording_success");
        registerReceiver(uploadReceiver, filter);
    }


    private void loadFirstPage() {
        // Uses the same request path and tag as refreshList, so onSuccess handles both the same
        // way; only the flags passed to the request helper differ.
        currentPage = 1;
        postWithProgressAndError("https://api.exam-service.example/he/teacher/ls/stuintellilist",
                new String[]{"currentPage"},
                new String[]{currentPage + ""},
                "refresh_code",
                this,
                true, true
        );
    }

    private void refreshList() {
        // Resetting the page makes the reply replace the list instead of extending it. This is
        // used by pull to refresh and by the upload receiver.
        currentPage = 1;
        postWithProgress("https://api.exam-service.example/he/teacher/ls/stuintellilist",
                new String[]{"currentPage"},
                new String[]{currentPage + ""},
                "refresh_code",
                this,
                false
        );
    }

    private void loadMoreList() {
        // Leaves currentPage as it is, since it already points past the last loaded page.
        postWithProgress("https://api.exam-service.example/he/teacher/ls/stuintellilist",
                new String[]{"currentPage"},
                new String[]{currentPage + ""},
                "loadmore_code",
                this,
                false
        );
    }


    private void initViews() {
        moreMenu = findViewById(R.id.awrv_view);
        howToUseView = findViewById(R.id.tv_how_to_use);
        refreshHint = findViewById(R.id.tvRefresh);
        noRecordLayout = findViewById(R.id.rl_no_record);
        recordLayout = findViewById(R.id.rl_student_record);


        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();
        // A negative right margin of m93dp pushes the menu that far past the right edge, and the
        // same distance is passed to setmMoveSize.
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.m93dp) * (-1);
        moreMenu.setLayoutParams(layoutParams);
        int moveDest = getResources().getDimensionPixelSize(R.dimen.m93dp);
        moreMenu.setmMoveSize(moveDest);
        howToUseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ListeningAndSpeakingTrainingActivity.this,"syls_2_56");
                openHowToUse();
            }
        });
        myPracticeLayout = findViewById(R.id.rl_my_practice_record);
        myPracticeLayout.setOnClickListener(this);
        ButtonScaleUtils.setScaleOnTouch(myPracticeLayout);
        ButtonScaleUtils.setScaleOnTouch(howToUseView);

        recyclerView = findViewById(R.id.swipe_target);
        swipeLayout = findViewById(R.id.swipeToLoadLayout);
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreList();
            }
        });
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        MultiItemTypeAdapter<ListenerTeacherEntity.DataBean.OutlistBean>
                adapter =
                new MultiItemTypeAdapter<>(this, outlistItems);
        // Each row matches exactly one delegate, because one accepts type 1 and the other type 0.
        adapter.addItemViewDelegate(new ListItemDelegate());
        adapter.addItemViewDelegate(new TimeHeaderDelegate());
        // Wrapping lets the header view and the no-more footer sit around the rows.
        wrapperAdapter =
                new HeaderAndFooterWrapper<>(adapter);
        wrapperAdapter.a(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                MobclickAgent.onEvent(ListeningAndSpeakingTrainingActivity.this,"syls_2_75");
                // Position counts the header view added below at index 0, so list index i is at
                // position i + 1. For example, position 1 opens outlistItems.get(0).
                openResultDetail(outlistItems.get(position - 1));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        View headerView = View.inflate(this, R.layout.item_teacher_listenerandspeak_title, null);
        wrapperAdapter.addHeaderView(headerView);
        recyclerView.setAdapter(wrapperAdapter);
    }


    /**
     * 类型为0为日期时间，点击无效
     *
     * @param itemBean
     */
    private void openResultDetail(ListenerTeacherEntity.DataBean.OutlistBean itemBean) {
        // Date rows (type 0) are built with only a type and an archive time, so a click on them
        // does nothing.
        if (itemBean.getType() == 0) {
            return;
        }
        // The detail page receives id, combo and archive_time as string params, serialized with
        // the rest of viewData into the openViewJson extra.
        EkwH5OpenViewData viewData = new EkwH5OpenViewData();
        viewData.url = ApiUrls.stuIntelliDetailUrl;
        viewData.localTitleBar = false;
        Map<String, String> map = new HashMap<>();
        map.put("id", itemBean.getId());
        map.put("combo", itemBean.getCombo() + "");
        map.put("archive_time", itemBean.getArchive_time() + "");
        viewData.data = (map);

        String json = JsonUtils.toJson2(viewData);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", json);
        Intent intent = new Intent(ListeningAndSpeakingTrainingActivity.this, ExamResultDetailActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * 操作指南点击--直接跳转H5
     */
    private void openHowToUse() {
        EkwH5OpenViewData viewData = new EkwH5OpenViewData();
        // The guide address is built from the base URL plus the guide path, and no params are
        // sent.
        viewData.url = ApiUrls.getBaseUrl() + ApiUrls.operatingGuidePath;
        viewData.localTitleBar = false;

        String json = JsonUtils.toJson2(viewData);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", json);
        //打开H5
        Intent intent = new Intent(ListeningAndSpeakingTrainingActivity.this, BaseH5Activity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 点击打开我的日志，这里指我的练习本
     */
    private void openExerciseNotes() {
        Intent intent = new Intent(ListeningAndSpeakingTrainingActivity.this, MyExerciseNotesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSuccess(String result, String tag) {
        // Each branch first stops its own spinner, so the layout can take another pull before the
        // list is rebuilt.
        switch (tag) {
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                refreshItems(result);
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                appendMoreItems(result);
                break;
            default:
                break;
        }
    }


    private void appendMoreItems(String result) {
        // A null parse result leaves the list, footer and page counter untouched.
        ListenerTeacherEntity.DataBean dataBean = JsonUtils.fromJson(result, ListenerTeacherEntity.DataBean.class);
        if (dataBean != null) {
            List<ListenerTeacherEntity.DataBean.OutlistBean> outlist = dataBean.getOutlist();
            List<ListenerTeacherEntity.DataBean.OutlistBean> temListBeans = buildItemsWithHeaders(outlist, outlistItems);
            // An empty page means nothing is left to load. The no-more footer is added only when
            // there is none yet, so repeated empty load-mores do not stack footers.
            if (temListBeans.size() == 0) {
                if (wrapperAdapter.getFootersCount() == 0) {
                    View noMore2Load = View.inflate(ListeningAndSpeakingTrainingActivity.this, R.layout.item_teacher_listenerandspeak_footer_no_more, null);
                    wrapperAdapter.addFootView(noMore2Load);
                }
            } else {
                wrapperAdapter.a(0);
            }
            // New rows go after the existing ones. buildItemsWithHeaders compared the first new
            // item with the current last row, so a run that continues across pages gets no second
            // date row.
            outlistItems.addAll(temListBeans);
            wrapperAdapter.notifyDataSetChanged();
            currentPage += 1;
        }

    }

    private void refreshItems(String result) {
        ListenerTeacherEntity.DataBean dataBean = JsonUtils.fromJson(result, ListenerTeacherEntity.DataBean.class);
        if (dataBean != null) {
            // Clearing must come before buildItemsWithHeaders: with an empty list, the first new
            // item always gets a date row in front of it.
            outlistItems.clear();
            List<ListenerTeacherEntity.DataBean.OutlistBean> outlist = dataBean.getOutlist();
            List<ListenerTeacherEntity.DataBean.OutlistBean> temListBeans = buildItemsWithHeaders(outlist, outlistItems);

            // With rows, the list area is shown; with none, the empty-state layout takes its
            // place.
            if (temListBeans.size() != 0) {
                recyclerView.setVisibility(View.VISIBLE);
                wrapperAdapter.a(0);

                noRecordLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.VISIBLE);
                outlistItems.addAll(temListBeans);
                wrapperAdapter.notifyDataSetChanged();
            } else {

                noRecordLayout.setVisibility(View.VISIBLE);
                recordLayout.setVisibility(View.GONE);
            }

            // Page 1 has now been consumed, so the next load more asks for page 2.
            currentPage += 1;
        }
    }

    /**
     * Returns only the new rows, not the existing ones. A type-0 date row goes before every item
     * whose archive id differs from the previous row's. The first item is compared with the last
     * row already in outlistItems, or always gets a date row when that list is empty. Example:
     * existing last archive 7 and incoming archives 7, 7, 9 give item, item, date row with the 9
     * item's time, then item. Incoming items are set to type 1 in place.
     */
    private List<ListenerTeacherEntity.DataBean.OutlistBean> buildItemsWithHeaders(List<ListenerTeacherEntity.DataBean.OutlistBean> data,
                                                                                   List<ListenerTeacherEntity.DataBean.OutlistBean> outlistItems) {
        List<ListenerTeacherEntity.DataBean.OutlistBean> temListBeans = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {

            ListenerTeacherEntity.DataBean.OutlistBean itemBean = data.get(i);
            if (i != 0) {
                ListenerTeacherEntity.DataBean.OutlistBean lastItem = data.get(i - 1);
                //判断不是同一套
                if (itemBean.getArchive_id() != lastItem.getArchive_id()) {
                    //添加标题
                    ListenerTeacherEntity.DataBean.OutlistBean temBean = new ListenerTeacherEntity.DataBean.OutlistBean();
                    temBean.setType(0);
                    // The date row takes the archive time of the item that opens the new run.
                    temBean.setArchive_time(itemBean.getArchive_time());
                    temListBeans.add(temBean);
                    itemBean.setType(1);
                    temListBeans.add(itemBean);
                } else {
                    itemBean.setType(1);
                    //是同一套
                    temListBeans.add(itemBean);
                }
            } else {
                //第一项--需要跟outlistItems比较
                //已有列表没有数据
                if (outlistItems.size() == 0) {
                    ListenerTeacherEntity.DataBean.OutlistBean temBean = new ListenerTeacherEntity.DataBean.OutlistBean();
                    temBean.setType(0);
                    temBean.setArchive_time(itemBean.getArchive_time());
                    temListBeans.add(temBean);
                    itemBean.setType(1);
                    temListBeans.add(itemBean);
                } else {
                    //拿到已存在的最后一项
                    ListenerTeacherEntity.DataBean.OutlistBean lastItemBean = outlistItems.get(outlistItems.size() - 1);
                    if (itemBean.getArchive_id() != lastItemBean.getArchive_id()) {
                        //添加标题
                        ListenerTeacherEntity.DataBean.OutlistBean temBean = new ListenerTeacherEntity.DataBean.OutlistBean();
                        temBean.setType(0);
                        temBean.setArchive_time(itemBean.getArchive_time());
                        temListBeans.add(temBean);
                        itemBean.setType(1);
                        temListBeans.add(itemBean);
                    } else {
                        //是同一套
                        itemBean.setType(1);
                        temListBeans.add(itemBean);
                    }
                }

            }
        }

        return temListBeans;
    }

    @Override
    public void onFailure2(String errorTips, String tag, String msg) {
        // A refresh failure also writes a failure hint, a load-more failure only stops the
        // spinner, and other tags are ignored.
        switch (tag) {
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                refreshHint.setText("刷新失败");
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.image_topbar_right:
                onCameraClick();
                break;
            case R.id.rl_my_practice_record:
                //在听说训练点击我的练习记录的上报
                MobclickAgent.onEvent(ListeningAndSpeakingTrainingActivity.this, "syls_2_57");
                // The event is reported on every click. The first click only shows the menu; a
                // click while it is showing opens the exercise notes.
                if (!moreMenu.isShowing()) {
                    moreMenu.show();
                } else {
                    openExerciseNotes();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed before the base teardown, so no further
        // broadcast reaches this destroyed activity.
        if (uploadReceiver != null) {
            unregisterReceiver(uploadReceiver);
        }
        super.onDestroy();
    }




    /**
     * Renders type-1 rows: title, combo marker (hidden for combo 0, shown for 1), source name,
     * user count with a 人 suffix, and score rate with a percent sign, e.g. a rate of 85 shows 85%.
     */
    public class ListItemDelegate implements ItemViewDelegate<ListenerTeacherEntity.DataBean.OutlistBean> {


        @Override
        public int getItemViewLayoutId() {
            return R.layout.item_teacher_listenerandspeak_list;
        }

        @Override
        public boolean isForViewType(ListenerTeacherEntity.DataBean.OutlistBean item, int position) {
            return item.getType() == 1;
        }

        @Override
        public void convert(ViewHolder holder, ListenerTeacherEntity.DataBean.OutlistBean item, int position) {
            holder.setText(R.id.tv_audio_title, item.getTitle());
            int combo = item.getCombo();
            if (combo == 0) {
                holder.setVisible(R.id.tv_audio_combo, false);
            } else if (combo == 1) {
                holder.setVisible(R.id.tv_audio_combo, true);
            }
            holder.setText(R.id.tv_audio_desc, item.getNewspaper_name());
            holder.setText(R.id.tv_audio_num, item.getUser_num() + "人");
            holder.setText(R.id.tv_audio_rate, item.getScore_rate() + "%");
        }
    }

    /**
     * Renders type-0 date rows: the archive time is read as milliseconds and formatted as year,
     * month and day.
     */
    public class TimeHeaderDelegate implements ItemViewDelegate<ListenerTeacherEntity.DataBean.OutlistBean> {

        @Override
        public int getItemViewLayoutId() {
            return R.layout.item_teacher_listenerandspeak_time;
        }

        @Override
        public boolean isForViewType(ListenerTeacherEntity.DataBean.OutlistBean item, int position) {
            return item.getType() == 0;
        }

        @Override
        public void convert(ViewHolder holder, ListenerTeacherEntity.DataBean.OutlistBean item, int position) {
            holder.setText(R.id.tv_practice_time, DateUtils.formatMillisString(item.getArchive_time() + "", "yyyy年MM月dd日"));
        }
    }

    /**
     * 听说训练相机隐私相关权限操作
     */
    private void onCameraClick() {
        //sy_1_8--点击拍照识别
        MobclickAgent.onEvent(className, "sy_1_8");
        // Without the camera permission, only the system request is sent, with request code 3;
        // this click does not open any screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    3);
        } else {
            // With the permission granted, the feature switch decides between opening photo
            // recognition and showing the camera dialog.
            if (FeatureSwitch.isSupported()) {
                Intent intent = new Intent(className, PhotoRecognitionActivity.class);
                startActivity(intent);
            } else {
                //未开通试用功能提示弹窗
                ScanHelper.showCameraDialog(className);
            }
        }
    }

}

/*
 * Shows the student's practice records as a paged, pull-to-refresh list grouped under monthly
 * headers, and opens a result page or the camera screen from it. Each page is fetched from
 * "ls/intellilist" under a request code ("refresh_code" or "loadmore_code") that onSuccess and
 * onFailure2 use to route the reply to replaceData or appendData. Both of those run the server
 * list through groupByArchive, which tags each record as header (0), middle (1) or bottom (2)
 * before it goes into the shared items list. The three delegate classes then choose a layout by
 * that tag, and the currentPage counter ties successive load-more requests to the pages already
 * shown.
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
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.questiontype.ExamResultDetailActivity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.entity.ListenerStudentEntity;
import com.lanvifen.scansheet.utils.DateUtils;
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

/**
 * 类描述：    我的练习记录列表
 */
public class MyExerciseNotesActivity extends BaseNetActivity implements View.OnClickListener,ResultListener {

    private RelativeLayout noNotesLayout;
    private RecyclerView recyclerView;
    private SwipeToLoadLayout swipeLayout;
    private RelativeLayout listLayout;
    private ImageView backButton;
    private ImageView cameraButton;
    private TextView refreshText;
    /**
     * Page number sent with the next request. It is reset to 1 by loadFirstPage and refreshData
     * and incremented after every reply that parses, so after a first page succeeds it holds 2 and
     * the next load-more asks for page 2.
     */
    private int currentPage = 1;
    private HeaderAndFooterWrapper adapterWrapper;
    /**
     * Backing list of the inner adapter, holding the records plus the synthetic type-0 header
     * entries. groupByArchive reads its last element and may rewrite it, so it must be changed
     * only through replaceData and appendData.
     */
    private List<ListenerStudentEntity.DataBean.OutlistBean> items = new ArrayList<>();
    private TextView retryButton;
    private RelativeLayout noNetLayout;
    /**
     * Kept so onDestroy can unregister the same instance that registerUploadReceiver registered.
     */
    private BroadcastReceiver uploadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_exercise_notes);
        initViews();
        // The first page is requested before the receiver is registered, so an upload broadcast
        // arriving in between is not seen.
        loadFirstPage();
        registerUploadReceiver();
    }

    //注册广播
    private void registerUploadReceiver() {
        // Any broadcast with the upload-success action reloads page 1, so the list picks up a
        // newly uploaded record without a manual pull.
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshData();
            }
        };
        // Matches only this exact action string; senders must use the same literal.
        IntentFilter filter = new IntentFilter("filter_upload_recording_success");
        registerReceiver(uploadReceiver,filter);
    }

    @Override
    protected void onDestroy() {
        // Null check covers a destroy that happens before onCreate reached registerUploadReceiver.
        if (uploadReceiver!=null){
            unregisterReceiver(uploadReceiver);
        }
        super.onDestroy();

    }

    /**
     * 初始化控件 加布局
     */
    private void initViews() {
        noNotesLayout = findViewById(R.id.rl_no_notes);
        recyclerView = findViewById(R.id.swipe_target);
        swipeLayout = findViewById(R.id.swipeToLoadLayout);
        listLayout = findViewById(R.id.rl_have_list);
        backButton = findViewById(R.id.image_topbar_left);
        backButton.setOnClickListener(this);
        cameraButton = findViewById(R.id.iv_right_camera);
        cameraButton.setOnClickListener(this);
        refreshText = findViewById(R.id.tvRefresh);




        //下拉刷新
        swipeLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        //上拉加载
        swipeLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });
        // Both gestures stay enabled even after the "no more" footer is added, so further pulls
        // still send load-more requests.
        swipeLayout.setRefreshEnabled(true);
        swipeLayout.setLoadMoreEnabled(true);

        //设置列表adapter
        recyclerView.setLayoutManager(new LinearLayoutManager(className));
        // Three delegates share one adapter; each item is matched to a delegate by its type field
        // (0 header, 1 middle, 2 bottom), set earlier by groupByArchive.
        MultiItemTypeAdapter<ListenerStudentEntity.DataBean.OutlistBean> adapter = new MultiItemTypeAdapter<>(className, items);
        adapter.addItemViewDelegate(new MiddleItemDelegate());
        adapter.addItemViewDelegate(new BottomItemDelegate());
        adapter.addItemViewDelegate(new TimeHeaderDelegate());

        // The wrapper is what the RecyclerView sees, so notifyDataSetChanged and footer changes go
        // through adapterWrapper rather than the inner adapter.
        adapterWrapper = new HeaderAndFooterWrapper<>(adapter);
        adapterWrapper.a(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                MobclickAgent.onEvent(className, "syls_2_84");
                // The click position is used directly as an index into items; headers are
                // clickable rows too but are filtered out in openResultDetail.
                openResultDetail(items.get(position));
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(adapterWrapper);

        retryButton = findViewById(R.id.tv_retry);
        retryButton.setOnClickListener(this);
        noNetLayout = findViewById(R.id.rl_no_net);
    }

    /**
     * 打开作业详情页面
     */
    private void openResultDetail(ListenerStudentEntity.DataBean.OutlistBean bean) {
        //日期头部项点击时不进行详情页面跳转
        if (bean.getType() == 0){
            return;
        }
        // The detail screen gets a JSON description of a web page: base URL plus the result path,
        // no local title bar, and the record id and combo as data.
        EkwH5OpenViewData ekwH5OpenViewData = new EkwH5OpenViewData();
        ekwH5OpenViewData.url = ApiUrls.getBaseUrl() + ApiUrls.getResultDetailPath;
        ekwH5OpenViewData.localTitleBar = false;

        // combo is put in as a string while id is put in as returned by getId, so both end up as
        // JSON values in the serialized data map.
        HashMap dataJsonMap = new HashMap<>();
        dataJsonMap.put("id", bean.getId());
        dataJsonMap.put("combo",""+bean.getCombo());
        ekwH5OpenViewData.data = dataJsonMap;
        // The whole open-view object travels as a single JSON string under the "openViewJson"
        // extra, which ExamResultDetailActivity reads.
        String openViewJson = JsonUtils.toJson2(ekwH5OpenViewData);
        Bundle dataBundle = new Bundle();
        dataBundle.putString("openViewJson", openViewJson);

        Intent intent = new Intent(className, ExamResultDetailActivity.class);
        intent.putExtras(dataBundle);
        startActivity(intent);
    }

    /**
     * 初始化，加载第一页数据
     */
    private void loadFirstPage() {
        currentPage = 1;//加载第一页数据需要重置
        // Same request as refreshData; the only difference is the final argument, true here and
        // false on pull-to-refresh and load-more.
        postWithProgress("ls/intellilist",new String[]{"currentPage"},new String[]{""+currentPage},"refresh_code",this,true);
    }

    /**
     * 下拉刷新
     */
    private void refreshData() {
        currentPage = 1;//加载第一页数据需要重置
        // Shares "refresh_code" with loadFirstPage, so its reply also replaces the list instead of
        // appending.
        postWithProgress("ls/intellilist",new String[]{"currentPage"},new String[]{""+currentPage},"refresh_code",this,false);
    }

    /**
     * 上拉加载
     */
    private void loadMoreData() {
        // No reset: it sends whatever page the last successful reply advanced currentPage to.
        postWithProgress("ls/intellilist", new String[]{"currentPage"},  new String[]{""+currentPage} , "loadmore_code", this,false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.tv_retry:
                loadFirstPage();
                break;
            case R.id.iv_right_camera:
                MobclickAgent.onEvent(className, "syls_2_83");
                //请求相机权限   打开相机界面
                openCamera();
                break;
        }
    }
    //跳转拍摄作业界面
    private void openCamera() {
        // When the permission is missing, the request result comes back to
        // onRequestPermissionsResult, which calls this method again to open the screen.
        if (ContextCompat.checkSelfPermission(className,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(className,
                    new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            startActivity(new Intent(className, PhotoRecognitionActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked and requestCode is ignored, so any permission
        // request made by this activity is treated as the camera request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
            return;
        }
        // Reached on denial or on an empty result array, for example when the dialog is dismissed.
        ToastUtils.showToast(getResources().getString(R.string.scan_camera_hint));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSuccess(String data, String code) {
        // Codes not listed here are ignored, so a new request type needs its own case in both
        // onSuccess and onFailure2.
        switch (code){
            case "refresh_code":
                swipeLayout.setRefreshing(false);
                replaceData(data);
                break;
            case "loadmore_code":
               swipeLayout.setLoadingMore(false);
               appendData(data);
                break;
        }
    }
    @Override
    public void onFailure2(String data, String code, String type) {
        switch (code){
            case "refresh_code":
                // The no-network layout is shown only when nothing is listed yet; with existing
                // rows the old data stays visible and only the refresh text changes.
                if (items.size() == 0)
                    noNetLayout.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
                // Sets the pull header's text to "refresh failed" and does not change currentPage,
                // so a later pull retries the same page.
                refreshText.setText("刷新失败");
                break;
            case "loadmore_code":
                swipeLayout.setLoadingMore(false);
                break;
        }

    }

    /**
     * 添加更多数据
     */
    private void appendData(String data) {
        // A null parse result skips everything, including the page increment, so the same page is
        // requested again on the next load-more.
        ListenerStudentEntity.DataBean dataBean = JsonUtils.fromJson(data, ListenerStudentEntity.DataBean.class);
        if (dataBean != null){
            // items is passed as the old list so groupByArchive can decide whether the new page
            // continues the last group on screen.
            List<ListenerStudentEntity.DataBean.OutlistBean> list = groupByArchive(dataBean.getOutlist(),items);
            if (list.size() == 0){
                // An empty page adds the "no more" footer only once, however many empty pages
                // follow.
                if (adapterWrapper.getFootersCount() == 0){
                    View view = View.inflate(className,R.layout.item_teacher_listenerandspeak_footer_no_more,null);
                    adapterWrapper.addFootView(view);
                }
            }else {
                adapterWrapper.a(0);
            }
            // Appended after groupByArchive may have changed the type of the last existing item
            // from bottom to middle; one notifyDataSetChanged redraws both changes.
            items.addAll(list);
            adapterWrapper.notifyDataSetChanged();
            // Advances even when the page was empty, so each load-more after the end asks for the
            // next page number.
            currentPage++;
        }
    }

    /**
     * 替换数据
     */
    private void replaceData(String data) {
        // Hidden first because any successful reply, including an empty one, means the network is
        // reachable.
        noNetLayout.setVisibility(View.GONE);
        ListenerStudentEntity.DataBean dataBean = JsonUtils.fromJson(data, ListenerStudentEntity.DataBean.class);
        if (dataBean != null){
            // Cleared before grouping so groupByArchive sees an empty old list and always starts
            // the result with a header.
            items.clear();
            List<ListenerStudentEntity.DataBean.OutlistBean> list = groupByArchive(dataBean.getOutlist(),items);
            // An empty first page swaps the list for the empty-state layout. Since items was
            // already cleared, the adapter still holds no rows.
            if (list.size() == 0) {
                noNotesLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
            }else {
                adapterWrapper.a(0);
                noNotesLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
                items.addAll(list);
                adapterWrapper.notifyDataSetChanged();
            }
            // After a refresh this leaves currentPage at 2, ready for the first load-more.
            currentPage++;
        }
    }
    //把数据按照同一维度分好组并标记类型
    private List<ListenerStudentEntity.DataBean.OutlistBean> groupByArchive(List<ListenerStudentEntity.DataBean.OutlistBean> list,List<ListenerStudentEntity.DataBean.OutlistBean> oldList) {
        // Expects records whose equal archive ids are adjacent. Each run becomes a header copied
        // from its first record, then middle items, then one bottom item. Example with an empty
        // old list and ids [5,5,7]: header5, 5 (middle), 5 (bottom), header7, 7 (bottom).
        ArrayList<ListenerStudentEntity.DataBean.OutlistBean> resultList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ListenerStudentEntity.DataBean.OutlistBean nextOutlistBean = null;
            // The next record decides middle versus bottom. The last record of a page has no next
            // and is always marked bottom, even if the following page continues its group.
            if (i + 1 <= list.size()-1){
                nextOutlistBean = list.get(i + 1);
            }

            ListenerStudentEntity.DataBean.OutlistBean outlistBean = list.get(i);
            // Only the first record of a page needs the old list, to decide whether a header is
            // needed or an earlier bottom item must become middle.
            if (i == 0){
                if (oldList.size() == 0){
                    //如果新数据是首次加载的 创建头部header
                    ListenerStudentEntity.DataBean.OutlistBean headOutlistBean = new ListenerStudentEntity.DataBean.OutlistBean();
                    headOutlistBean.setType(0);//header类型的item
                    headOutlistBean.setArchive_id(outlistBean.getArchive_id());
                    headOutlistBean.setPractise_num(outlistBean.getPractise_num());
                    headOutlistBean.setScore_rate(outlistBean.getScore_rate());
                    headOutlistBean.setEnd_time(outlistBean.getEnd_time());
                    resultList.add(headOutlistBean);
                    if (nextOutlistBean != null && outlistBean.getArchive_id() == nextOutlistBean.getArchive_id()){
                        outlistBean.setType(1);//middle类型item
                        resultList.add(outlistBean);
                    }else {
                        outlistBean.setType(2);
                        resultList.add(outlistBean);
                    }
                }else {
                    //如果新数据是加载更多的  查看旧数据最后一项和这一组的第一项是否同组
                    ListenerStudentEntity.DataBean.OutlistBean lastFirstOutlistBean = oldList.get(oldList.size() - 1);
                    // If the ids differ, the old last group ends where it was and this page starts
                    // a new group with its own header.
                    if (outlistBean.getArchive_id() != lastFirstOutlistBean.getArchive_id() ){
                        //新数据第一项与旧数据最后一项的id不相等  说明是不同组的数据 则创建日期头部
                        ListenerStudentEntity.DataBean.OutlistBean headOutlistBean = new ListenerStudentEntity.DataBean.OutlistBean();
                        headOutlistBean.setType(0);//header类型的item
                        headOutlistBean.setArchive_id(outlistBean.getArchive_id());
                        headOutlistBean.setPractise_num(outlistBean.getPractise_num());
                        headOutlistBean.setScore_rate(outlistBean.getScore_rate());
                        headOutlistBean.setEnd_time(outlistBean.getEnd_time());
                        resultList.add(headOutlistBean);
                        if (nextOutlistBean != null && outlistBean.getArchive_id() == nextOutlistBean.getArchive_id()){
                            outlistBean.setType(1);//middle类型item
                            resultList.add(outlistBean);
                        }else {
                            outlistBean.setType(2);
                            resultList.add(outlistBean);
                        }
                    }else {
                        //如果新数据第一项与旧数据最后一项的id相等  说明新数据的这一组 是原来旧数据的最后一组的一部分 则不需要头部 即可认为前面的item一定是middle类型
                        //需要将旧数据List中最后一项 改为middle类型后添加，需要重新设置type，并重置集合该项的值
                        ListenerStudentEntity.DataBean.OutlistBean outlistBean1 = this.items.get(this.items.size() - 1);
                        // Continuing case. Example: items ends with 7 (bottom) and the new page is
                        // [7,8]. The old 7 becomes middle, the new 7 becomes bottom, then header8
                        // and 8 (bottom) follow. The old list's last element is never a header,
                        // because each header is added together with a record.
                        outlistBean1.setType(1);
                        this.items.set(this.items.size() - 1, outlistBean1);

                        if (nextOutlistBean != null && outlistBean.getArchive_id() == nextOutlistBean.getArchive_id()){
                            outlistBean.setType(1);
                            resultList.add(outlistBean);
                        }else {
                            outlistBean.setType(2);
                            resultList.add(outlistBean);
                        }
                    }
                }
            }else{
                //中间项不是进入列表的第一项 需要判断是否和前一项是同一组的信息
                if ( outlistBean.getArchive_id() != list.get(i-1).getArchive_id()){//不同组
                    // A record whose id differs from the previous record in this page starts a new
                    // group; header fields are copied from this first record.
                    ListenerStudentEntity.DataBean.OutlistBean headOutlistBean = new ListenerStudentEntity.DataBean.OutlistBean();
                    headOutlistBean.setType(0);//header类型的item
                    headOutlistBean.setArchive_id(outlistBean.getArchive_id());
                    headOutlistBean.setPractise_num(outlistBean.getPractise_num());
                    headOutlistBean.setScore_rate(outlistBean.getScore_rate());
                    headOutlistBean.setEnd_time(outlistBean.getEnd_time());
                    resultList.add(headOutlistBean);
                    if (nextOutlistBean != null && outlistBean.getArchive_id() == nextOutlistBean.getArchive_id()){
                        outlistBean.setType(1);//middle类型item
                        resultList.add(outlistBean);
                    }else {
                        outlistBean.setType(2);
                        resultList.add(outlistBean);
                    }
                }else {
                    //同一组的信息
                    if (nextOutlistBean != null && outlistBean.getArchive_id() == nextOutlistBean.getArchive_id()){
                        outlistBean.setType(1);//middle类型item
                        resultList.add(outlistBean);
                    }else {
                        outlistBean.setType(2);
                        resultList.add(outlistBean);
                    }
                }
            }
        }
        // Returns an empty list for an empty input, which callers treat as "no records" or "no
        // more pages".
        return resultList;
    }

    //日期头部
    public class TimeHeaderDelegate implements ItemViewDelegate<ListenerStudentEntity.DataBean.OutlistBean> {
        /**
         * Matches only tag 0, the synthetic entries built by groupByArchive; they carry no title
         * or score of their own.
         */
        @Override
        public boolean isForViewType(ListenerStudentEntity.DataBean.OutlistBean item, int position) {
            return item.getType() == 0 ? true : false;
        }

        @Override
        public void convert(ViewHolder holder, ListenerStudentEntity.DataBean.OutlistBean outlistBean, int position) {
            LogUtils.log("outlistBean.getType() == " + outlistBean.getType());
            //设置头部shape背景
            holder.setBackgroundRes(R.id.rl_time_bg, R.drawable.ic_bg_shape_header);
            // Shows the score rate and practice count copied from the group's first record, with
            // the month taken from that record's end time.
            holder.setText(R.id.tv_scoring_rate,outlistBean.getScore_rate()+"%");
            holder.setText(R.id.tv_listener_num,"(" + "共"+outlistBean.getPractise_num()+"道" + ")");
            holder.setText(R.id.tv_listener_time, DateUtils.formatMillisString(outlistBean.getEnd_time(),"yyyy年MM月"));
        }

        @Override
        public int getItemViewLayoutId() {
            return R.layout.item_student_listenerandspeak_time_shape;
        }
    }

    //中间层
    public class MiddleItemDelegate implements ItemViewDelegate<ListenerStudentEntity.DataBean.OutlistBean> {
        @Override
        public boolean isForViewType(ListenerStudentEntity.DataBean.OutlistBean item, int position) {
            // Tag 1 marks every record of a group except the last; it uses the plain list layout.
            return item.getType() == 1 ? true : false;
        }

        @Override
        public void convert(ViewHolder holder, ListenerStudentEntity.DataBean.OutlistBean outlistBean, int position) {
            LogUtils.log("outlistBean.getType() == " + outlistBean.getType());
            holder.setText(R.id.tv_audio_title, outlistBean.getTitle());
            holder.setText(R.id.tv_audio_time, DateUtils.formatMillisString(outlistBean.getEnd_time(),"MM月dd日 HH:mm"));
            holder.setText(R.id.tv_audio_score, ""+outlistBean.getScore()+"分");
            // Only combo values 0 and 1 change the combo label; any other value leaves the
            // visibility the recycled row already had.
            int combo = outlistBean.getCombo();
            if (combo == 0){
                holder.setVisible(R.id.tv_audio_combo,false);
            } else if (combo == 1){
                holder.setVisible(R.id.tv_audio_combo,true);
            }
        }

        @Override
        public int getItemViewLayoutId() {
            return R.layout.item_student_listenerandspeak_list_shape;
        }
    }

    //最底部
    public class BottomItemDelegate implements ItemViewDelegate<ListenerStudentEntity.DataBean.OutlistBean> {
        @Override
        public boolean isForViewType(ListenerStudentEntity.DataBean.OutlistBean item, int position) {
            // Tag 2 marks the last record of each group, including the last record of each page.
            return item.getType() == 2 ? true : false;
        }

        @Override
        public void convert(ViewHolder holder, ListenerStudentEntity.DataBean.OutlistBean outlistBean, int position) {
            LogUtils.log("outlistBean.getType() == " + outlistBean.getType());
            holder.setText(R.id.tv_audio_title, outlistBean.getTitle());
            holder.setText(R.id.tv_audio_time, DateUtils.formatMillisString(outlistBean.getEnd_time(),"MM月dd日 HH:mm"));
            holder.setText(R.id.tv_audio_score, ""+outlistBean.getScore()+"分");
            int combo = outlistBean.getCombo();
            if (combo == 0){
                holder.setVisible(R.id.tv_audio_combo,false);
            } else if (combo == 1){
                holder.setVisible(R.id.tv_audio_combo,true);
            }
        }

        @Override
        public int getItemViewLayoutId() {
            // The separate bottom layout is the only difference from MiddleItemDelegate; both bind
            // the same title, time, score and combo fields.
            return R.layout.item_student_listenerandspeak_list_shape_bottom;
        }
    }
}

/*
 * Shows downloaded listening audio and keeps the database records in step with the mp3 files on
 * disk. afterInit runs the first reconcile, once initData has found the views and attached the
 * adapter. onResume repeats the reconcile only when the "sp_down_audio_page_changed" preference is
 * true, then clears that flag. Reconciling lists the audio folder, keeps paper ids taken from
 * well-formed file names, deletes other files and drops records with no matching file, then hands
 * the list to the adapter or shows the empty view. Tapping a row opens ExamAudioActivity; deleting
 * a row removes its record and files, using the file list from the last reconcile.
 */
package com.lanvifen.scansheet.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseActivity;
import com.lanvifen.scansheet.activity.exam.ExamAudioActivity;
import com.lanvifen.scansheet.adapter.DownRecyclerAdapter;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.entity.AudioEntity;
import com.lanvifen.scansheet.entity.TextListEntity;
import com.lanvifen.scansheet.greendao.entity.DownAudioEntity;
import com.lanvifen.scansheet.greendao.manager.DownAudioManager;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.FeatureSwitch;
import com.lanvifen.scansheet.utils.FileUtils;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.view.DividerItemDecoration;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 功能描述：下载列表
 */

public class DownloadActivity extends BaseActivity implements View.OnClickListener, DownRecyclerAdapter.OnItemActionListener {

    /** 提示弹窗 */
    private CommonDialog loadingDialog;
    /** 音频列表 */
    private List<DownAudioEntity> downAudios;
    /** 本地文件列表(主要用于删除响应的本地文件) */
    private File[] localFiles;

    private DownRecyclerAdapter adapter;

    private TextView titleView;

    private RecyclerView recyclerView;

    /** 扫描二维码（跳到QRScanActivity） */
    private TextView scanAudioButton;

    private ImageView backButton;

    /** 监听是删除数据为空时展示"暂无听读内容" */
    private TextView emptyView;


    @Override
    public void initData() {
        super.initData();
        ImmersionBar.with(this).statusBarDarkFont(true).init();
        backButton = findViewById(R.id.image_topbar_left);
        titleView = findViewById(R.id.tv_topbar_title);
        titleView.setText(getResources().getString(R.string.top_title_download));
        recyclerView = findViewById(R.id.recycler_view_down);
        scanAudioButton = findViewById(R.id.tv_scan_audio);
        emptyView = findViewById(R.id.tv_no_audio);

        // 设置recyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, R.drawable.recycler_divider));
        adapter = new DownRecyclerAdapter(this);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void initListeners() {
        super.initListeners();
        scanAudioButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void afterInit() {
        super.afterInit();

        // Runs after the views and adapter exist, because reconciling writes to emptyView and to
        // the adapter.
        initBeforeCreate();
    }

    /**
     * 监听下载页面状态
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag after reloading means later resumes skip the reload until something
        // sets the flag again.
        if (SpUtils.getBoolean2("sp_down_audio_page_changed", false)) {
            initBeforeCreate();
            SpUtils.putBoolean("sp_down_audio_page_changed", false);
        }
    }

    /**
     * 首先，根据获取的本地保存的下载试卷表数据和本地mp3文件夹内的音频数据来确定展示音频列表
     * 如果存在不存在本地mp3文件对应，则直接从表中删除
     */
    private void initBeforeCreate() {

        // 获取本地试卷id包含该字符串的存入downPaper中

        // 获取mp3下所有文件
        Set<String> downPaper = new HashSet<>();
        // Kept in a field because deleteLocalFiles later matches against this same snapshot.
        localFiles = FileUtils.listFiles(StoragePaths.audioDir);
        if (!FileUtils.isEmpty(localFiles)) {
            for (File file : localFiles) {
                String localFileName = file.getName();
                // A name like "1234_normal.mp3" yields paper id "1234", the text before the first
                // underscore; a name with no underscore, or not ending in ".mp3", fails this test.
                if (StringUtils.isNotEmpty(localFileName) && localFileName.contains("_") && localFileName.endsWith(".mp3")) {
                    downPaper.add(localFileName.substring(0, localFileName.indexOf("_")));
                } else {
                    // Any file that fails the name test is removed from disk here.
                    FileUtils.deleteFile(file);
                }
            }
        }

        // 空间没有听读真题相关mp3，删除表中数据
        if (StringUtils.isEmpty(downPaper)) {
            DownAudioManager.getInstance().deleteAll();
        } else {
            // Records are loaded from the table only in this branch.
            downAudios = DownAudioManager.getInstance().findAll();
            if (StringUtils.isNotEmpty(downAudios)) {
                Iterator<DownAudioEntity> iterator = downAudios.iterator();
                while (iterator.hasNext()) {
                    DownAudioEntity downAudio = iterator.next();
                    if (downAudio != null) {
                        // 本地mp3无该试卷id文件，则删除数据库中试卷数据
                        if (!downPaper.contains(String.valueOf(downAudio.getPaperId()))) {
                            // Removing through the iterator drops the row from the list being
                            // walked without a ConcurrentModificationException, and the record is
                            // then deleted from the table.
                            iterator.remove();
                            DownAudioManager.getInstance().delete(downAudio);
                        }
                    }
                }
            }
        }

        // 判断最终（最新）数据，如果为空则展示暂无听读内容
        if (StringUtils.isEmpty(downAudios)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            adapter.setData(downAudios);
        }
    }

    /**
     * 功能描述：点击下载列表播放该试卷的音频
     */
    @Override
    public void onItemClick(View view, int position) {
        // Taps whose position lies outside the list are ignored.
        if (StringUtils.isNotEmpty(downAudios) && (position >= 0 && position < downAudios.size())) {
            if (UserIdentityHelper.isStudent()) {
                // The analytics event id differs between students and other users.
                MobclickAgent.onEvent(context, "syxs_2_63");
            } else {
                MobclickAgent.onEvent(context, "syls_2_126");
            }

            DownAudioEntity downAudio = downAudios.get(position);
            if (downAudio == null) {
                return;
            }
            // The stored text list is JSON, and is turned back into TextListEntity objects for the
            // player.
            List<TextListEntity> textListEntity = JsonUtils.fromJsonArray(downAudio.getTextList(), TextListEntity.class);
            // Rebuilds the AudioEntity from the stored normal, fast and slow URLs and sizes plus
            // the paper details, in the constructor's argument order.
            AudioEntity audioEntity = new AudioEntity(
                    downAudio.getNormalUrl(),
                    downAudio.getFastUrl(),
                    downAudio.getSlowUrl(),
                    downAudio.getNormalSize(),
                    downAudio.getFastSize(),
                    downAudio.getSlowSize(),
                    downAudio.getTitle(),
                    downAudio.getPaperId(),
                    downAudio.getVersion(),
                    downAudio.getIssue(),
                    textListEntity
            );
            Intent intent = new Intent(context, ExamAudioActivity.class);
            // The receiving activity gets the origin tag and the audio entity under these two
            // keys.
            intent.putExtra("jump_tag", "jump_from_down_audio");
            intent.putExtra("audioEntity", audioEntity);
            startActivity(intent);
        }
    }

    /**
     * 功能描述：主动删除下载列表数据
     */
    @Override
    public void onItemDelete(View view, int position) {
        MobclickAgent.onEvent(context, "sy_1_65");
        // When removeItem returns true, the empty view is shown.
        if (adapter.removeItem(position)) {
            emptyView.setVisibility(View.VISIBLE);
        }

        // 将该音频数据从文件和表中删除
        if (StringUtils.isNotEmpty(downAudios) && position < downAudios.size()) {
            DownAudioEntity list = downAudios.get(position);
            DownAudioManager.getInstance().delete(list);
            deleteLocalFiles(list);
            downAudios.remove(position);
        }
    }

    /**
     * 功能描述：根据试卷id删除本地文件
     */
    private void deleteLocalFiles(DownAudioEntity downAudio) {
        // Only files seen in the last reconcile are considered, and nothing is deleted when that
        // snapshot is empty.
        if (downAudio != null && !FileUtils.isEmpty(localFiles)) {
            for (File file : localFiles) {
                // The trailing underscore keeps paper id 12 from matching a file named
                // "123_normal.mp3".
                if (file.getName().startsWith(downAudio.getPaperId() + "_")) {
                    FileUtils.deleteFile(file);
                }
            }
        }
    }

    /**
     * 功能描述：监听不同View点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finishPage();
                break;
            case R.id.tv_scan_audio:
                if (UserIdentityHelper.isStudent()) {
                    MobclickAgent.onEvent(context, "syxs_2_64");
                } else {
                    MobclickAgent.onEvent(context, "syls_2_127");
                }
                // When the feature is not supported, a camera dialog is shown instead and kept so
                // onDestroy can dismiss it.
                if (FeatureSwitch.isSupported()) {
                    Intent intent = new Intent(context, QRScanActivity.class);
                    intent.putExtra("scan_type", 1);
                    // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                    // QRScanActivity in the task instead of stacking another copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    loadingDialog = ScanHelper.showCameraDialog(context);
                }
                break;
            default:
                break;
        }
    }

    private void finishPage(){
        // Both the top-bar back button and the hardware back key pass through here, so the
        // application is told about the exit before the activity finishes.
        MyApplication.getInstance().onDownloadPageExit();
        finish();
    }

    /**
     * 监听物理返回键
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK: // 表示返回键
                finishPage();
                // Returning true consumes the key, so the default back handling does not also run.
                return true;
            default:
                break;
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_download;
    }

    @Override
    protected void onDestroy() {
        // Dismissing a still-open dialog before destruction keeps its window from leaking.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }
}

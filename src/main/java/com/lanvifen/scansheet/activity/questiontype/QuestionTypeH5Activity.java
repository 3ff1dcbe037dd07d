/*
 * Hosts a web page and carries its script events into native actions: opening pages, showing a
 * video play or record fragment over the page, and running a scored audio recording.
 * customizedLocalEvent routes each event name. For "startRecord", the JSON is parsed into one of
 * two entity types, chosen by engine_type, and the recorder from the application instance is
 * started. recordListener then reports start, result and error back to the page through
 * mWebView.send, using the id of the entity that isMultiRecord selects. setupData must run
 * initRecorder before any record event, because handler and recorder are only assigned there.
 */
package com.lanvifen.scansheet.activity.questiontype;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lanvifen.ekwplugins.utils.JsonBuilder;
import com.lanvifen.ekwplugins.utils.NetworkUtils;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.login.UserIdentity;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.entity.SubmitRecordEntity;
import com.lanvifen.scansheet.entity.TempEntity;
import com.lanvifen.scansheet.entity.TempOpenEntity;
import com.lanvifen.scansheet.fragment.video.RecordAndVideoFragment;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.utils.recorderutil.ExamUtils;
import com.lanvifen.scansheet.utils.recorderutil.RecorderWrapper;

public class QuestionTypeH5Activity extends BaseH5Activity implements RecordAndVideoFragment.VideoEventListener {
    private FragmentTransaction transaction;
    private RecordAndVideoFragment videoFragment;
    private TempEntity tempEntity;
    private RecorderWrapper recorder;
    private TempOpenEntity tempOpenEntity;
    /**
     * Set again on every start. The recorder callbacks read it to choose whether the id comes from
     * tempOpenEntity or tempEntity.
     */
    private boolean isMultiRecord = false;//是否为 multi 录音
    /**
     * Created in initRecorder. Recording starts are posted to it, and stopRecord hands it to the
     * recorder.
     */
    private Handler handler;

    @Override
    protected void setupData() {
        super.setupData();
        // The request is asynchronous and its result is handled in onRequestPermissionsResult. The
        // recorder below is set up whether or not permission is granted.
        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    2);
        }
        // Set true while the record or video fragment is shown, and back to false in onVideoDone.
        mIsAppDo = false;
        initRecorder();
    }

    /**
     * js 调用客户端的方法
     */
    @Override
    public boolean customizedLocalEvent(String event, final String data) {
        // Each event handled here returns true, and any other name falls through to the
        // superclass. UI work is wrapped so that it runs on the main thread, whatever thread
        // delivers the event.
        switch (event) {
            case "openView":// 跳转新页面
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        jsOpenView(data);
                        // A teacher closes this page after opening the new one. Any other identity
                        // keeps it open and notifies the application instead.
                        if (UserIdentityHelper.getIdentity() == UserIdentity.TEACHER) {
                            QuestionTypeH5Activity.this.finish();
                        } else {
                            MyApplication.getInstance().onStudentOpenView();
                        }
                    }
                });
                return true;
            case "playVideo":
                //点击视频跳转
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // "1" marks playback and "2" marks recording. The value reaches the
                        // fragment as its "type" argument.
                        showRecordFragment("1", data);
                    }
                });
                return true;
            case "recordVideo":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showRecordFragment("2", data);
                    }
                });

                return true;
            case "startRecord":
                // Starts a recording using the JSON the page sent. The result comes back later
                // through recordListener.
                sendThirdPrivacyPolicy(data);
                return true;
            case "endRecord":
                stopRecord();
                return true;
            case "goback":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        QuestionTypeH5Activity.this.finish();
                    }
                });
                return true;
            case "uploadRecordingSuccess":
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The broadcast carries only the action string and no extras.
                        Intent intent = new Intent("filter_upload_recording_success");
                        QuestionTypeH5Activity.this.sendBroadcast(intent);
                    }
                });
                return true;
        }
        return super.customizedLocalEvent(event, data);
    }

    /**
     * Re-attaches this screen's listener before each start, because the recorder comes from the
     * application instance and may have had another listener set.
     */
    protected void sendThirdPrivacyPolicy(final String data) {
        recorder.setListener(recordListener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // engine_type 5, 6 or 7 takes the multi branch and records to "multi-<millis>".
                // Any other value, for example 1, is parsed as TempEntity and records to
                // "<millis>". The trailing 6 is passed unchanged in both branches.
                int engine_type = JsonUtils.optJsonInt(data, "engine_type");
                if (5 == engine_type || 6 == engine_type || 7 == engine_type) {// 5、6、7 类型按 multi 方式录音
                    isMultiRecord = true;
                    tempOpenEntity = JsonUtils.fromJson(data, TempOpenEntity.class);
                    // The current time in milliseconds gives each start its own file name under
                    // RECORD_DIR.
                    String recordPath = StoragePaths.RECORD_DIR + "multi-" + System.currentTimeMillis();
                    recorder.startRecord(tempOpenEntity.getText(), recordPath, tempOpenEntity.getEngine_type(),
                            6);

                } else {
                    isMultiRecord = false;
                    tempEntity = JsonUtils.fromJson(data, TempEntity.class);
                    String recordPath = StoragePaths.RECORD_DIR + System.currentTimeMillis();
                    recorder.startRecord(tempEntity.getText(), recordPath, tempEntity.getEngine_type
                                    (),
                            6);
                }
            }
        });
    }

    private void stopRecord() {
        // Stopping does not send anything to the page by itself. The result arrives through
        // onResult, which sends "endRecordCb".
        recorder.stopRecord(handler);
    }

    private void initRecorder() {
        handler = new Handler();
        recorder = MyApplication.getInstance().getRecorderWrapper();
        recorder.setListener(recordListener);
    }

    /**
     * 录音回调
     */
    protected RecordListener recordListener = new RecordListener() {

        // When offline, the page gets a fixed message asking to check the network. When online,
        // the engine's error text is placed as is into the "param" string. Both cases are keyed by
        // the id of the current entity.
        @Override
        public void onError(final String error, int error_code, RecordEngineFactory.RecordEngineType recordEngineType, int uploadStatus) {
            //录音失败回调
            com.lanvifen.scansheet.common.ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.d("onResult   === " + error);
                    if (!NetworkUtils.isConnected(activity)) {
                        if (isMultiRecord) {
                            mWebView.send("recordErrorCb", "{\"id\":\"" + tempOpenEntity.getId() + "\" ,\"error_code\": \"Other\",\"param\":\"录音评分失败, 请检查网络重新开始录音\"}");
                        } else {
                            mWebView.send("recordErrorCb", "{\"id\":\"" + tempEntity.getId() + "\" ,\"error_code\": \"Other\",\"param\":\"录音评分失败, 请检查网络重新开始录音\"}");
                        }
                    } else {
                        if (isMultiRecord) {
                            mWebView.send("recordErrorCb", "{\"id\":\"" + tempOpenEntity.getId() + "\" ,\"error_code\": \"Other\",\"param\":\"" + error + "\"}");
                        } else {
                            mWebView.send("recordErrorCb", "{\"id\":\"" + tempEntity.getId() + "\" ,\"error_code\": \"Other\",\"param\":\"" + error + "\"}");
                        }
                    }
                }
            });
        }

        @Override
        public void onPrepared(RecordEngineFactory.RecordEngineType type, long permissionSpend) {
        }

        @Override
        public void onStartRecord() {
            //开始录音回调
            com.lanvifen.scansheet.common.ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The null checks skip the callback when no entity has been parsed yet. This
                    // payload is a script object literal with unquoted keys, unlike the quoted
                    // JSON used for errors.
                    if (isMultiRecord) {
                        if (tempOpenEntity != null) {
                            mWebView.send("startRecordCb", "{id:" + tempOpenEntity.getId() + " ,answer_time: " + tempOpenEntity.getAnswer_time() + "}");
                        }
                    } else {
                        if (tempEntity != null) {
                            mWebView.send("startRecordCb", "{id:" + tempEntity.getId() + " ,answer_time: " + tempEntity.getAnswer_time() + "}");
                        }
                    }
                }
            });
        }

        @Override
        public void onStartEvaluate(String recordPath, boolean isOnline) {
        }

        @Override
        public void onUploadFinished(final RecordResult result, String recordPath, long downUrlSpend, long fileInfoSpend) {
        }

        @Override
        public void onResult(final RecordResult result, final String userSelectImg, String recordPath, final String extraData, int uploadSucess) {
            //录音结果回调
            com.lanvifen.scansheet.common.ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The engine result is turned into a SubmitRecordEntity by
                    // ExamUtils.getSubmitSingle, serialized and sent as "endRecordCb" with the
                    // entity id.
                    if (isMultiRecord) {
                        SubmitRecordEntity submitSignle = ExamUtils.getSubmitSingle(tempOpenEntity.getId(), result);
                        mWebView.send("endRecordCb", " {id:" + tempOpenEntity.getId() + " ,data: " + JsonBuilder.toJsonString(submitSignle) + "}");

                    } else {
                        SubmitRecordEntity submitSignle = ExamUtils.getSubmitSingle(tempEntity.getId(), result);
                        mWebView.send("endRecordCb", " {id:" + tempEntity.getId() + " ,data: " + JsonBuilder.toJsonString(submitSignle) + "}");
                    }
                }
            });
        }

        @Override
        public void onVolume(int volume) {
        }
    };

    /**
     * Builds a new fragment on each call and replaces whatever the container holds. The
     * transaction is added to the back stack, and commitAllowingStateLoss commits without throwing
     * even if the activity state was already saved.
     */
    private void showRecordFragment(String from, String data) {
        videoFragment = new RecordAndVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("self_id", "self_id");
        bundle.putString("data", data);
        bundle.putString("type", from);
        videoFragment.setArguments(bundle);
        videoFragment.setEventListener(this);
        findViewById(R.id.rl_container).setVisibility(View.VISIBLE);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.rl_container, videoFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
        mIsAppDo = true;
    }

    @Override
    public void onVideoDone() {
        // The null check lets this run repeatedly, from onPause, onQuit or the fragment itself,
        // with no effect after the first time.
        if (videoFragment != null) {
            transaction = getSupportFragmentManager().beginTransaction();
            // The fragment releases its views before it is removed. The reference is then cleared
            // so that onBackPressed stops routing to it.
            videoFragment.releaseViews();
            transaction.remove(videoFragment);
            videoFragment = null;
            transaction.commitAllowingStateLoss();
        }
        mIsAppDo = false;
    }

    @Override
    public void dispatchEvent(String name, String data) {
        // Forwards fragment events to the page unchanged.
        mWebView.send(name, data);
    }

    @Override
    public void onQuit() {
        // Tears down the fragment, tells the page "UPDATE_DO_TIME", then closes the screen.
        onVideoDone();
        mWebView.send("UPDATE_DO_TIME");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first result is checked. An empty array, as for a cancelled request, leaves the
        // screen open.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showToast("请打开录音权限");
            finish();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels any recording in progress and removes the fragment, so a
        // paused recording is not resumed.
        releaseRecorder();
    }

    /**释放录音信息
     *
     */
    private void releaseRecorder() {
        recorder.cancelRecord();
        onVideoDone();
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called, so with no fragment shown the back key does nothing. With
        // a fragment shown, it only opens the fragment's exit dialog.
        if (videoFragment != null) {
            videoFragment.showExitDialog();
        }
    }
}

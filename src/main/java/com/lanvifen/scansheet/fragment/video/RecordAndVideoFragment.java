/*
 * Runs one exam step: type "1" plays a downloaded video, and type "2" plays a spoken intro and
 * then records the user's answer while the downloaded media plays muted. onCreateView reads the
 * "data" JSON and the "type" argument, and parseExamData stores the title, media URL and id that
 * later steps use. For type 2 the order is: the intro plays in a MediaPlayer, its completion or
 * error calls resetForRecord, the video view plays, onPrepared2 starts the shared recorder, and
 * onCompletion2 or a skip tap stops it. The recorder's onResult then sends "videoRecordEnd" to the
 * VideoEventListener. The recorder and player callbacks share examData, currentTemp and
 * isRecording, and recorder callbacks post to the main thread before touching views.
 */
package com.lanvifen.scansheet.fragment.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvifen.ekwplugins.http.EkwX5DownloadUtils;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.utils.JsonBuilder;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordListener;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.libijkplayer.player.CustomVideoView;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.entity.ExamSwitchNative;
import com.lanvifen.scansheet.entity.SubmitRecordEntity;
import com.lanvifen.scansheet.entity.TempEntity;
import com.lanvifen.scansheet.fragment.BaseFragment;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.utils.recorderutil.ExamUtils;
import com.lanvifen.scansheet.utils.recorderutil.RecorderWrapper;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.lanvifen.scansheet.view.progressview.RoundProgressView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 录音+视频播放页 Fragment
 */

public class RecordAndVideoFragment extends BaseFragment implements View.OnClickListener, CustomVideoView.OnVideoPlayListener {

    private ImageView recordIcon;
    private TextView introText;
    private TextView skipText;
    private TextView titleText;
    private TextView timeText;
    private RoundProgressView progressView;

    private CustomVideoView videoView;
    private LottieAnimationView animationView;

    /**
     * These stay empty unless parseExamData finds a text section in the argument JSON, and
     * playback is skipped while audioUrl is empty.
     */
    private String examId = "";
    /**
     * Set only in startRecording, and onResult reads its id, so a result is expected only after
     * recording has started.
     */
    private TempEntity currentTemp;

    private String audioUrl = "";
    private String examTitle = "";

    /**
     * The same recorder is shared across the application; every initRecorder call replaces its
     * listener with one bound to this fragment.
     */
    private RecorderWrapper recorder;
    /**
     * Becomes true once the recorder reports that it has started. Errors and resetRecordUi clear
     * it, and the skip button reads it to choose between stopping and restarting.
     */
    private boolean isRecording = false;

    private CommonDialog exitDialog;
    private MediaPlayer introPlayer;

    private String examDataJson;
    private ExamSwitchNative examData;
    /**
     * Any value other than "1" or "2", including a missing argument, makes the page back out.
     */
    private String pageType;//页面类型 1：播放视频 2：播放指导语后录音

    /**
     * May be null; every notification checks it before calling.
     */
    private VideoEventListener eventListener;

    public void setEventListener(VideoEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.fragment_record_layout, null);
        initViews(view);
        // Without arguments pageType stays null and showPageByType leaves the page.
        if (getArguments() != null) {
            readArguments(getArguments());
        }
        showPageByType();
        return view;
    }

    private void initViews(View view) {
        ImageView closeIcon = view.findViewById(R.id.image_topbar_left);
        closeIcon.setOnClickListener(this);

        titleText = view.findViewById(R.id.tv_title);

        progressView = view.findViewById(R.id.pv_progressview);
        timeText = view.findViewById(R.id.tv_video_time);
        skipText = view.findViewById(R.id.tv_skip);
        skipText.setOnClickListener(this);

        videoView = view.findViewById(R.id.cvv_view);
        progressView.setmMaxProgress(1000);   //设置进度条最大值
        videoView.setOnVideoPlayListener(this);

        recordIcon = view.findViewById(R.id.iv_js_record);
        animationView = view.findViewById(R.id.animation_view);
        animationView.setVisibility(View.GONE);

        introText = view.findViewById(R.id.tv_intro_text);
    }

    private void readArguments(Bundle arguments) {
        /*读取传递进来的数据*/
        examDataJson = arguments.getString("data");
        pageType = arguments.getString("type");
    }

    private void showPageByType() {
        if ("1".equals(pageType)) { //播放视频页面
            recordIcon.setImageResource(R.drawable.ic_js_play);
            skipText.setVisibility(View.VISIBLE);

            playVideo(examDataJson);
        } else if ("2".equals(pageType)) {//播放指导语音频
            recordIcon.setImageResource(R.drawable.ic_js_record);

            playIntroAudio(examDataJson);
        } else {
            // An unknown type leaves the screen by triggering the activity's back handling.
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }


    /**
     * Called again on every recording setup, so the shared recorder always reports to the current
     * fragment.
     */
    private void initRecorder() {
        recorder = MyApplication.getInstance().getRecorderWrapper();
        recorder.setListener(new RecordListener() {
            @Override
            public void onPrepared(RecordEngineFactory.RecordEngineType engineType, long prepareTime) {
                LogUtils.i("onPrepared=====>");
            }

            @Override
            public void onVolume(int volume) {

            }

            @Override
            public void onStartRecord() {
                // Recorder callbacks are not assumed to be on the main thread, so view and flag
                // changes are posted there.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        isRecording = true;
                        //开始播放动画
                        animationView.setVisibility(View.VISIBLE);
                        LogUtils.i("isRecording=====>" + isRecording);
                    }
                });
            }

            @Override
            public void onStartEvaluate(String resultJson, boolean needUpload) {
                LogUtils.i("onStartEvaluate=====>");
            }

            @Override
            public void onResult(final RecordResult result, String resultText, String resultJson, String tipJson, int requestId) {

                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("onResult   === " + result.audioUrl);
                        if (eventListener != null) {
                            // The result is packed with the current template id into a submit
                            // entity, then sent as text shaped like {id:..., data: ...} with
                            // unquoted keys. The receiver must accept that loose form.
                            SubmitRecordEntity entity = ExamUtils.getSubmitSingle(currentTemp.getId(), result);

                            eventListener.dispatchEvent("videoRecordEnd", " {id:" + currentTemp.getId() + " ," +
                                    "data: " + JsonBuilder.toJsonString(entity) + "}");

                            eventListener.onVideoDone();
                        }

                    }
                });

            }

            @Override
            public void onUploadFinished(RecordResult result, String requestUrl, long requestId, long recordId) {

            }

            @Override
            public void onError(final String msg, int requestId, RecordEngineFactory.RecordEngineType type, int errorCode) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("onError   === " + msg);
                        isRecording = false;
                        resetRecordUi();

                        // The regex removes every character outside the CJK range U+4E00–U+9FA5,
                        // so only the Chinese characters are shown; for example "录音失败 code 12"
                        // becomes "录音失败".
                        ToastUtils.showToast(msg.replaceAll("[^\\u4e00-\\u9fa5]", ""));
                    }
                });

            }
        });
    }


    /**
     * The host receives named events with JSON-like payloads, onVideoDone when the step has
     * finished, and onQuit after the user confirms leaving.
     */
    public interface VideoEventListener {
        void dispatchEvent(String eventName, String eventJson);

        void onVideoDone();

        void onQuit();
    }


    /**
     * The media file is looked up locally in the bridge's audio directory, under a name derived
     * from its URL, and played from position 0. A missing file shows a toast, and an empty URL
     * plays nothing and shows nothing.
     */
    private void playVideo(String examDataJson) {
        examData = parseExamData(examDataJson);
        if (!TextUtils.isEmpty(audioUrl)) {
            File audioFile = new File(EkwJsBridge.getAudioPath(), EkwX5DownloadUtils.convertUrlToFileName(audioUrl));
            if (audioFile.isFile() && audioFile.exists()) { //文件存在并有效
                String audioFilePath = audioFile.getAbsolutePath();
                titleText.setText(examTitle);
                if (videoView != null) {
                    videoView.playVideo(audioFilePath, 0);
                }
            } else {
                ToastUtils.showToast("媒体资源不存在，请返回重新下载");
            }
        }
    }

    /**
     * Shows the intro text, resets the time label and prepares the intro audio asynchronously.
     * Every failure path still leads on to recording setup.
     */
    private void playIntroAudio(String examDataJson) {
        examData = parseExamData(examDataJson);
        titleText.setText(examTitle);
        String introAudioText = examData.getText().getIntro_text();
        introText.setVisibility(View.VISIBLE);
        introText.setText(introAudioText);
        timeText.setText("录音时间: 00:00");
        String introAudioUrl = examData.getText().getIntro_audio();
        try {
            introPlayer = new MediaPlayer();    //指导语播放
            introPlayer.reset();
            // A URL without "http" leaves the player with no source. prepareAsync then throws
            // IllegalStateException, and the catch block moves straight to recording; a null URL
            // takes the same path.
            if (introAudioUrl.contains("http")) {
                introPlayer.setDataSource(introAudioUrl);
            }
            introPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            introPlayer.prepareAsync();
            introPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (introPlayer != null) {
                        introPlayer.start();
                    }
                    // Progress is the played share as a whole percentage; for example, 500 ms
                    // played of 10000 ms gives 5.
                    int currentProgress = (int) (((float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration()) * 100);
                    progressView.setmCurrentProgress(currentProgress);
                }
            });
            introPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The progress bar is cleared and the player freed before recording setup
                    // starts, so it does not play over the recording.
                    progressView.setmCurrentProgress(0);//播放进度条清理
                    releaseIntroPlayer();
                    resetForRecord(examData);
                }
            });
            introPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // A playback error takes the same path as completion, with a toast telling the
                    // user to start recording.
                    releaseIntroPlayer();
                    ToastUtils.showToast("答题指导语播放失败，请开始录音吧~");
                    resetForRecord(examData);
                    return false;
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast("答题指导语播放失败，请开始录音吧~");
            resetForRecord(examData);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_topbar_left:    //退出按钮
                MobclickAgent.onEvent(getActivity(), "syls_2_86");
                showExitDialog();
                break;
            // For type 1 a skip ends the video at once. For type 2 it stops an active recording
            // while the label reads "跳过"; otherwise, meaning the label reads "重新录音" or nothing is
            // recording, it restarts recording setup.
            case R.id.tv_skip:
                MobclickAgent.onEvent(getActivity(), "syls_2_85");
                if ("1".equals(pageType)) {//视频播放的流程
                    //视频结束通知
                    if (eventListener != null) {
                        eventListener.dispatchEvent("videoEnd", "{id:" + examId + "}");
                        eventListener.onVideoDone();
                    }
                } else if ("2".equals(pageType)) {
                    if (isRecording) {
                        if (skipText.getText().toString().trim().equals("跳过")) {
                            if (eventListener != null) {
                                // Stopping leads to the recorder's onResult, which notifies the
                                // listener.
                                stopRecording();
                            }
                        } else {
                            /*
                             * 重新录音：重置状态，重新准备录音
                             * */
                            releaseIntroPlayer();
                            resetForRecord(examData);
                            isRecording = false;
                            skipText.setText("跳过");
                        }
                    } else {
                        //重新准备录音
                        releaseIntroPlayer();
                        resetForRecord(examData);
                        isRecording = false;
                        skipText.setText("跳过");
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * The dialog is built once and shown again on later taps. Confirming only calls onQuit, so the
     * host decides how to close the page.
     */
    public void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new CommonDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle("退出练习?")
                    .setMessage("退出后将不保存本次练习记录")
                    .setPositiveButton("退出练习")
                    .setNegativeButton("取消")
                    .setButtonListener(new CommonDialog.ButtonListener() {
                        @Override
                        public void onPositive(View view, CommonDialog dialog) {
                            MobclickAgent.onEvent(getActivity(), "syls_2_87");
                            if (eventListener != null) {
                                eventListener.onQuit();
                            }
                            dialog.dismiss();
                        }

                        @Override
                        public void onNegative(View view, CommonDialog dialog) {
                            MobclickAgent.onEvent(getActivity(), "syls_2_88");
                            dialog.dismiss();
                        }
                    });
        }
        exitDialog.show();
    }

    //类型2：准备录音并播放媒体资源
    private void resetForRecord(ExamSwitchNative examSwitch) {
        // The skip button stays disabled until onPrepared2 enables it. The recorder listener is
        // set before playback so that onPrepared2 can start recording.
        recordIcon.setImageResource(R.drawable.ic_js_record);
        skipText.setVisibility(View.VISIBLE);
        skipText.setEnabled(false);
        //初始化录音
        initRecorder();
        // This uses the same local file lookup as playVideo. A missing file also runs
        // resetRecordUi, so the skip label becomes "重新录音".
        if (!TextUtils.isEmpty(audioUrl)) {
            File audioFile = new File(EkwJsBridge.getAudioPath(), EkwX5DownloadUtils.convertUrlToFileName(audioUrl));
            if (audioFile.isFile() && audioFile.exists()) {
                String audioFilePath = audioFile.getAbsolutePath();
                titleText.setText(examTitle);
                if (videoView != null) {
                    videoView.playVideo(audioFilePath, 0);
                }
            } else {
                ToastUtils.showToast("媒体资源不存在，请返回重新下载");
                resetRecordUi();
            }
        }
    }

    private void startRecording(TempEntity tmpInfo) {
        currentTemp = tmpInfo;
        // The result path is RECORD_DIR with the current time in milliseconds appended, so each
        // attempt writes to a new file name.
        String resultFile = StoragePaths.RECORD_DIR + System.currentTimeMillis();//设置好资源
        recorder.startRecord(tmpInfo.getText(), resultFile,
                tmpInfo.getEngine_type(), 6);
    }

    private void stopRecording() {
        // The Handler binds to the calling thread's looper; the callers here are click and video
        // callbacks.
        final Handler handler = new Handler();
        recorder.stopRecord(handler);
    }

    /**
     * The field is nulled after release, so repeat calls from completion, skip or onDestroyView do
     * nothing.
     */
    private void releaseIntroPlayer() {
        if (introPlayer != null) {
            try {
                if (introPlayer.isPlaying()) {
                    introPlayer.stop();
                }
                introPlayer.reset();
                introPlayer.release();
                introPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting the label to "重新录音" makes the next skip tap restart setup instead of stopping.
     */
    private void resetRecordUi() {
        isRecording = false;
        if (videoView != null) {
            videoView.togglePlayPause();
        }
        if (animationView != null) {
            animationView.setVisibility(View.GONE);
        }
        progressView.setmCurrentProgress(0);
        timeText.setText("录音时间: 00:00");
        skipText.setText("重新录音");
    }


    @Override
    public void onDestroyView() {
        // The views are released and nulled first, so any callback that arrives later sees null
        // and skips them.
        releaseViews();
        releaseIntroPlayer();
        super.onDestroyView();
    }

    public void releaseViews() {
        if (animationView != null) {//移除动画效果view
            animationView.cancelAnimation();
            animationView = null;
        }
        if (videoView != null) {//关掉视频播放器
            videoView.release();
            videoView = null;
        }
    }


    //解析数据
    private ExamSwitchNative parseExamData(String examData) {
        // If fromJson throws, the empty default object is returned; if fromJson returns null, null
        // is returned. Title, URL and id change only when a text section is present.
        ExamSwitchNative examObj = new ExamSwitchNative();
        try {
            examObj = JsonUtils.fromJson(examData, ExamSwitchNative.class);
            if (examObj != null && examObj.getText() != null) {
                examTitle = examObj.getText().getTitle();
                audioUrl = examObj.getUrl();
                examId = examObj.getId();
            }

        } catch (Exception ignore) {

        }
        return examObj;
    }

    @Override
    public void onPrepared2() {
        // Only type 2 starts recording here, once the media is ready. The video is muted so its
        // sound does not go into the recording, and skipping is allowed after 1000 ms.
        if ("2".equals(pageType)) {//播放录音时直接开始录音
            videoView.setSilence(true);
            startRecording(examData.getRecord());
            //延时1秒后允许跳过
            ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    skipText.setEnabled(true);
                }
            }, 1 * 1000L);
        }
    }

    @Override
    public void onTimeUpdate(String currentTime, String totalTime, String progressTime) {
        // Type 1 shows the playback position, and type 2 shows the progress time as the recording
        // time.
        if ("1".equals(pageType)) {  //播放视频
            timeText.setText("播放时间: " + currentTime);
        } else if ("2".equals(pageType)) {  //播放录音
            timeText.setText("录音时间: " + progressTime);
        } else {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onProgress(int duration, int currentPosition) {
        LogUtils.d("maxProgress==", duration + "currentProgress==" + currentPosition);
        // The player's position goes to the progress view unscaled.
        progressView.setmCurrentProgress(currentPosition);
    }

    @Override
    public void onCompletion2() {
        // For type 2 the media ending stops the recording, and the result then arrives through
        // onResult. Type 1 reports the video as finished here.
        if ("2".equals(pageType)) {//类型2的话需要结束录音
            stopRecording();
        } else {
            //播放完成,通知监听者
            if (eventListener != null) {
                eventListener.dispatchEvent("videoEnd", "{id:" + examId + "}");
                eventListener.onVideoDone();
            }
        }
    }

    @Override
    public void onError2() {
        //视频播放失败
        if (eventListener != null) {
            // Only an error event is sent; onVideoDone is not called, so the host decides what
            // happens next.
            eventListener.dispatchEvent("videoError", "{id:" + examId + "}");
        }
    }
}

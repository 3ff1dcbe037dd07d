/*
 * Scans answer sheets through the camera preview. A background loop keeps triggering autofocus,
 * each successful focus requests a single preview frame, and that frame goes to a native analyser
 * on a background thread. A recognised sheet is matched against the local student record and the
 * class given in the launch intent. Side-A choices that contain blanks are held back and merged
 * with the next scan of the same student. Accepted results are posted to the "scandtk" endpoint,
 * and the response updates the progress count and the remembered last student.
 */
package com.lanvifen.scansheet.activity.exam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.activity.CommonWebH5Activity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.callback.BaseWebCallback;
import com.lanvifen.scansheet.entity.ScoreStudentEntity;
import com.lanvifen.scansheet.greendao.manager.StudentManager;
import com.lanvifen.scansheet.greendao.entity.StudentEntity;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.helper.NativeHelper;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.toast.CustomToast;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own surface callback, click listener and upload callback, so the camera lifecycle,
 * the buttons and the network results all read and write the same fields below.
 */
public class ScanSheetActivity extends BaseNetActivity implements SurfaceHolder.Callback, View.OnClickListener, BaseWebCallback {
    private ImageView backImg;
    private ImageView helpImg;
    private TextView classNameTv;
    private TextView lastTv;
    private TextView progressTv;
    private TextView seeScoreTv;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * True from the first startPreview until surfaceDestroyed. It stops the preview from being set
     * up twice and gates the release in surfaceDestroyed.
     */
    private boolean isPreviewing;
    /**
     * Set by the first focus callback of any outcome. The focus loop reads it on its fifth pass to
     * decide whether to fall back to continuous focus.
     */
    private boolean isAutoFocused;
    /**
     * Created on the thread that builds the activity and used only to schedule scanFailedRunnable.
     * onDestroy clears it.
     */
    private Handler handler = new Handler();
    private com.google.zxing.client.android.BeepManager scanner;
    /**
     * Shared by the frame handler and the focus loop. While true, new frames are ignored; the loop
     * sleeps two seconds and then clears it, which gives a cooldown after each accepted sheet.
     */
    private boolean isScanSuccess;
    /**
     * Starts true, so the no-scan hint stays silent until onResume has run.
     */
    private boolean isPause = true;
    /**
     * Pending side-A result that had blank answers, kept with lastUid so the next scan of the same
     * student can fill the gaps.
     */
    private String lastChoice;
    private String lastUid;
    /**
     * Parsed from jsonData in readIntent and null if parsing failed. It supplies testId, paperId,
     * total, finish and className.
     */
    private JSONObject paperJson;
    private String jsonData;
    /**
     * Class of the paper being scanned. A student whose record has a different class is rejected
     * with a mismatch toast.
     */
    private String classId;
    /**
     * uid of the latest upload. It is read when a response arrives, so it names the most recent
     * upload that was started.
     */
    private String currentUid;
    private String jumpTag;
    /**
     * Makes sure the page-changed preference is written at most once per activity instance.
     */
    private boolean isClassPageReported;

    /**
     * Runs after each autoFocus call made by the loop in startPreview. Only a successful focus
     * requests a frame, so analysis is paced by focusing rather than done on every preview frame.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Records that some focus callback has come back, whether or not it succeeded.
            if (!isAutoFocused) {
                isAutoFocused = true;
            }
            if (success) {
                try {
                    // A one-shot callback delivers exactly one frame, after which the camera drops
                    // it. Any exception here is printed and that frame is skipped.
                    camera.setOneShotPreviewCallback(previewCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera camera) {
            // Native analysis runs off the camera callback thread, so the preview keeps running
            // while a frame is decoded.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        long nativeStartTime = System.currentTimeMillis();
                        // The bytes are in NV21, the format set in startPreview, and the
                        // dimensions come from the previewSize recorded there.
                        String callbackData = NativeHelper.analyse(data, previewSize.width, previewSize.height);
                        long nativeEndTime = System.currentTimeMillis();
                        LogUtils.log(tag, "callbackData===>" + callbackData + " nativeAnalyseTime= " + (nativeEndTime - nativeStartTime));
                        // A result is used only outside the cooldown, when it is non-empty and has
                        // no "x" in it. In every other case only the timings are logged.
                        if (!isScanSuccess && StringUtils.isNotEmpty(callbackData) && !callbackData.contains("x")) {
                            try {
                                final JSONObject jsonObject = new JSONObject(callbackData);
                                String uid = jsonObject.optString("uid");
                                // An unknown uid drops the frame silently, with no toast.
                                final StudentEntity entity = StudentManager.getInstance().getStudentByUid(uid);
                                if (entity == null) return;
                                //判断班级和学生是否匹配
                                if (StringUtils.isNotEmpty(classId) && classId.equals(entity.getClassId())) {
                                    //如果是A面
                                    String[] parts = null;
                                    // Only side A carries choices. Any other side skips merging
                                    // and reaches the upload with parts still null, and
                                    // uploadAnswers then sends its score as composition scores.
                                    if ("A".equalsIgnoreCase(jsonObject.optString("side"))) {
                                        String choices = jsonObject.optString("choice");
                                        if (StringUtils.isEmpty(choices)) return;
                                        // The pending result belongs to the same student, so the
                                        // two readings are merged rather than scanned again.
                                        if (StringUtils.isNotEmpty(lastUid) && StringUtils.isNotEmpty(lastChoice) && lastUid.equals(uid)) {
                                            // 两次答案属于同一个人,则比较答案的优劣性,一般来说长度长的答案较好
                                            String[] currentChoices = null;
                                            String[] lastChoices = null;
                                            // The longer string is the base and the other one
                                            // fills its blanks. Example: current "A||C" and
                                            // pending "A|B|" both have length 4, so current is the
                                            // base. ["A","","C"] is merged with ["A","B"], since
                                            // split drops trailing empties, and the result is
                                            // ["A","B","C"].
                                            if (choices.length() >= lastChoice.length()) {
                                                currentChoices = choices.split("\\|");
                                                lastChoices = lastChoice.split("\\|");
                                                LogUtils.log(tag, "===>答案优化1执行了");
                                            } else {
                                                currentChoices = lastChoice.split("\\|");
                                                lastChoices = choices.split("\\|");
                                                LogUtils.log(tag, "===>答案优化2执行了");
                                            }
                                            for (int i = 0; i < currentChoices.length; i++) {
                                                // The length check is needed because the filling
                                                // array can be shorter, as trailing empty strings
                                                // are dropped by split.
                                                if (StringUtils.isEmpty(currentChoices[i]) && i < lastChoices.length && StringUtils.isNotEmpty(lastChoices[i])) {
                                                    currentChoices[i] = lastChoices[i];
                                                }
                                            }
                                            parts = currentChoices;
                                            // Clearing the pending record means the merged answers
                                            // are uploaded even if blanks remain, and a third scan
                                            // starts fresh.
                                            lastUid = null;
                                            lastChoice = null;
                                        } else {
                                            // There is no pending record for this student. A blank
                                            // found here replaces any pending record of another
                                            // student. A blank that is only at the end is not
                                            // seen, because split drops it.
                                            parts = choices.split("\\|");
                                            // 有空答案时先记下本次结果,等待下一次扫描合并
                                            for (String part : parts) {
                                                if (StringUtils.isEmpty(part)) {
                                                    lastUid = uid;
                                                    lastChoice = choices;
                                                    LogUtils.log(tag, "===>流程中断,执行优化相关");
                                                    // Returning before isScanSuccess is set skips the
                                                    // cooldown, so the next focused frame can be merged
                                                    // with this one straight away.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    //开始解析去上传
                                    isScanSuccess = true;
                                    // 如果当前网络能用 可以进行上传
                                    if (NetworkUtils2.isNetworkAvailable()) {
                                        final String[] choicesArray = parts;
                                        // The toast and the beep run on the main thread. This
                                        // background thread goes on with the upload.
                                        ThreadUtils.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CustomToast.show(context.getApplicationContext(), String.format("%s%s面", entity.getName(), jsonObject.optString("side")));
                                                scanner.playBeepSoundAndVibrate();
                                            }
                                        });
                                        if (!isClassPageReported) {
                                            isClassPageReported = true;
                                            SpUtils.put("sp_exam_class_page_changed", 1);
                                        }
                                        // Sends the sheet through postData with this activity as
                                        // callback, so the outcome arrives in onUploadResult.
                                        uploadAnswers(callbackData, choicesArray);
                                        // Restarts the ten-second no-scan timer from this accepted
                                        // sheet.
                                        handler.removeCallbacks(scanFailedRunnable);
                                        handler.postDelayed(scanFailedRunnable, 10 * 1000);
                                    } else {
                                        // isScanSuccess is already set, so the loop still pauses
                                        // for two seconds. The result is not kept, and the sheet
                                        // must be scanned again once the network is back.
                                        ToastUtils.show(String.format("录入%s%s面失败", entity.getName(), jsonObject.optString("side")), getResources().getString(R.string.scan_upload_no_net));
                                    }
                                } else {
                                    // Also shown when the paper JSON failed to parse, since
                                    // classId is then empty.
                                    ToastUtils.show(context.getResources().getString(R.string.scan_calss_mismatch));
                                }
                            } catch (JSONException e) {
                                // A result that is not valid JSON drops the frame.
                                e.printStackTrace();
                            }
                        }
                        long totalTime = System.currentTimeMillis();
                        LogUtils.log(tag, "totalTime===>" + (totalTime - nativeStartTime));
                    }
                }
            });
        }
    };
    /**
     * One-shot hint posted in initData and posted again after each accepted sheet. It fires ten
     * seconds after the later of these unless the activity is paused, and it is not rescheduled
     * after firing.
     */
    private final Runnable scanFailedRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPause) return;
            ToastUtils.show(context.getResources().getString(R.string.scan_failed_hint));
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_sheet;
    }

    @Override
    public void readIntent(Intent intent) {
        super.readIntent(intent);
        // The whole payload is kept as a string so that the score page can be handed the same
        // data.
        jsonData = intent.getStringExtra("jsonData");
        jumpTag = intent.getStringExtra("jump_tag");
        try {
            // On failure paperJson and classId stay null. The labels are then left unset and every
            // scanned student counts as a class mismatch.
            paperJson = new JSONObject(jsonData);
            classId = paperJson.optString("classId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView() {
        super.initView();
        backImg = ((ImageView) findViewById(R.id.image_top_left));
        helpImg = ((ImageView) findViewById(R.id.image_top_right_first));
        helpImg.setImageResource(R.drawable.top_bar_help);
        helpImg.setVisibility(View.VISIBLE);
        classNameTv = ((TextView) findViewById(R.id.tv_top_left));
        lastTv = ((TextView) findViewById(R.id.tv_last));
        progressTv = ((TextView) findViewById(R.id.tv_progress));
        seeScoreTv = ((TextView) findViewById(R.id.tv_see_score));
        surfaceHolder = ((SurfaceView) findViewById(R.id.surface_camera)).getHolder();
        // The preview surface takes camera buffers. Adding this callback leads to surfaceCreated,
        // which opens the camera.
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
        //扫描线移动动画
        ImageView lineImg = (ImageView) findViewById(R.id.capture_scan_line);
        // Moves the scan line vertically from the top to 90% of the parent's height in 2.5
        // seconds, then back, repeating without end.
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.9f);
        animation.setDuration(2500);
        animation.setRepeatCount(-1);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        lineImg.setAnimation(animation);
    }

    @Override
    public void initData() {
        super.initData();
        // Starts the first ten-second window for the no-scan hint.
        handler.postDelayed(scanFailedRunnable, 10 * 1000);
        // Used only to beep and vibrate when a sheet is accepted.
        scanner = new com.google.zxing.client.android.BeepManager(context);

        if (paperJson != null) {
            String finish = paperJson.optString("finish");
            progressTv.setText(String.format("已录入:%s/%s", finish, paperJson.optString("total")));
            classNameTv.setText(paperJson.optString("className"));
            // Shows the last student name stored for this test and class, which onUploadResult
            // saves.
            lastTv.setText(String.format("上一份:%s", ScanHelper.getValue(paperJson.optString("testId"), classId)));
            if ("jump_from_class_list".equals(jumpTag)) {
                //答卷数量为0
                if (StringUtils.isEmpty(finish) || "0".equals(finish)) {
                    MobclickAgent.onEvent(context, "sy_1_11");
                } else {
                    MobclickAgent.onEvent(context, "sy_1_13");
                }
            }
        }
    }

    @Override
    public void initListener() {
        super.initListener();
        backImg.setOnClickListener(this);
        helpImg.setOnClickListener(this);
        seeScoreTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_top_left:
                // The back icon and the hardware back key take the same exit path.
                MyApplication.getInstance().exitScan();
                finish();
                break;
            case R.id.tv_see_score:
                //查看成绩
                MobclickAgent.onEvent(context, "sy_1_31");
                Intent intent = new Intent(context, ScoreClassH5Activity.class);
                // The score page receives the same paper payload this activity was started with.
                intent.putExtra("jsonData", jsonData);
                startActivity(intent);
                break;
            case R.id.image_top_right_first:
                //帮助
                MobclickAgent.onEvent(context, "sy_1_30");
                Intent intent1 = new Intent(context, CommonWebH5Activity.class);
                intent1.putExtra("common_web_type", "page_scan_help");
                startActivity(intent1);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isPause only gates the no-scan hint. Scanning itself does not check it.
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1000 is matched in onRequestPermissionsResult, which opens the camera
            // once access is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1000);
        } else {
            openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtils.log(tag, "surfaceWidth===>" + width + " surfaceHeight===>" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released only while previewing. Setting it to null also ends the focus
        // loop, which runs while camera is non-null.
        if (camera != null && isPreviewing) {
            camera.stopPreview();
            isPreviewing = false;
            camera.setOneShotPreviewCallback(null);
            camera.release();
            camera = null;
        }
        // Resetting the flag lets a recreated surface start scanning without a leftover cooldown.
        isScanSuccess = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // Without camera access the screen has no use, so it closes.
                ToastUtils.show(getResources().getString(R.string.scan_camera_hint));
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openCamera() {
        try {
            // An open camera is reused when the surface comes back. Camera.open returns null when
            // the device has no back-facing camera, and that case goes to the IOException path.
            if (camera == null) {
                camera = Camera.open();
                if (camera == null) {
                    throw new IOException();
                }
                camera.setPreviewDisplay(surfaceHolder);
            }
            startPreview();
        } catch (IOException e) {
            // Releasing on failure means the next openCamera call starts from a fresh open.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            e.printStackTrace();
        } catch (RuntimeException e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            isPreviewing = false;
            e.printStackTrace();
        }
    }

    private void startPreview() {
        // Guarded so that repeated calls do not start a second focus loop.
        if (camera != null && !isPreviewing) {
            camera.startPreview();
            isPreviewing = true;
            //获取预览的图片大小，提供解析
            final Camera.Parameters parameters = camera.getParameters();
            // Read before the parameters are changed. This is the size the frame handler passes to
            // the analyser.
            previewSize = parameters.getPreviewSize();
            LogUtils.log(tag, "previewSize===>(" + previewSize.width + ", " + previewSize.height + ")");

            //是否支持自动对焦模式
            List<String> list = parameters.getSupportedFocusModes();
            if (StringUtils.isNotEmpty(list)) {
                // Auto focus comes first because the loop triggers focus explicitly, with
                // continuous picture focus as the fallback.
                if (list.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                } else if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
            }

            // NV21 is the layout that the analyser receives.
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.set("orientation", "portrait");
            parameters.set("rotation", 90);
            // Rotates only the on-screen preview. Frames passed to onPreviewFrame keep the sensor
            // orientation.
            camera.setDisplayOrientation(90);

            camera.setParameters(parameters);
            camera.startPreview();

            // The loop requests focus every 700 ms. After an accepted sheet it sleeps two seconds
            // and then clears the flag before focusing again.
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        int i = 0;
                        while (camera != null) {
                            i++;
                            if (isScanSuccess) {
                                LogUtils.log(tag, "===>scan success");
                                Thread.sleep(2 * 1000);
                                isScanSuccess = false;
                            }
                            camera.autoFocus(autoFocusCallback);
                            // Checked once, on the fifth pass, about 2.8 seconds after start (four
                            // 700 ms sleeps). If no focus callback has arrived by then, it
                            // switches to continuous focus.
                            if (i == 5 && !isAutoFocused) {
                                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                                camera.setParameters(parameters);
                            }
                            Thread.sleep(700);
                        }
                    } catch (InterruptedException e) {
                        isScanSuccess = false;
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        isScanSuccess = false;
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 上传成绩
     */
    public void uploadAnswers(String callbackData, String[] choicesArray) {
        try {
            long uploadStartTime = System.currentTimeMillis();
            // callbackData is parsed again here to read uid, side and score, which are posted as
            // one student entry.
            JSONObject jsonObject = new JSONObject(callbackData);
            currentUid = jsonObject.optString("uid");
            ScoreStudentEntity entity = new ScoreStudentEntity();
            entity.setUname(currentUid);

            String score = jsonObject.optString("score");
            if (StringUtils.isEmpty(score)) {
                // A missing score becomes "0|", which splits to ["0"].
                score = "0|";
            }
            if ("A".equalsIgnoreCase(jsonObject.optString("side"))) {
                // choicesArray takes priority. The raw choice string is used only when no array
                // was given.
                if (StringUtils.isEmpty(choicesArray)) {
                    String choices = jsonObject.optString("choice");
                    if (StringUtils.isNotEmpty(choices)) {
                        entity.setChoiceAnswer(Arrays.asList(choices.split("\\|")));
                    }
                } else {
                    entity.setChoiceAnswer(Arrays.asList(choicesArray));
                }
                // On side A the score goes to fill scores. Any other side sends it through
                // setZuowenScore.
                entity.setFillScore(Arrays.asList(score.split("\\|")));
            } else {
                entity.setZuowenScore(Arrays.asList(score.split("\\|")));
            }

            List<ScoreStudentEntity> studentEntities = new ArrayList();
            studentEntities.add(entity);
            String studentList = JsonUtils.toJson(studentEntities);

            // With no paper JSON there are no test or paper ids, so nothing is posted.
            if (paperJson != null) {
                String[] keys = new String[]{"testId", "paperId", "classId", "studentList"};
                String[] values = new String[]{paperJson.optString("testId"), paperJson.optString("paperId"), classId, studentList};
                postData("scandtk", keys, values, "scandtk", this);
            }
            // Times only building the request and the postData call, not the network round trip.
            long uploadEndTime = System.currentTimeMillis();
            LogUtils.log(tag, "uploadDataTime ===> " + (uploadEndTime - uploadStartTime));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onUploadResult(String result, String msg) {
        try {
            if (StringUtils.isNotEmpty(currentUid)) {
                StudentEntity entity = StudentManager.getInstance().getStudentByUid(currentUid);
                if (entity != null) {
                    String name = entity.getName();
                    if (StringUtils.isNotEmpty(name)) {
                        lastTv.setText(String.format("上一份:%s", name));
                        // Saving the name under testId and class lets initData show it as the last
                        // sheet on the next visit.
                        ScanHelper.saveValue(paperJson.optString("testId"), classId, name);
                    }
                }
                // The response's hasScanNum drives the counter, and optInt gives 0 when it is
                // missing. A non-JSON response leaves the counter unchanged after the name is
                // already updated.
                JSONObject jsonObject = new JSONObject(result);
                progressTv.setText(String.format("已录入:%d/%s", jsonObject.optInt("hasScanNum"), paperJson.optString("total")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUploadError(String errorStr, String msg) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        //重写此方法,判断点击了系统返回键
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            MyApplication.getInstance().exitScan();
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Removes the pending no-scan hint so it cannot run after the activity is gone.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}

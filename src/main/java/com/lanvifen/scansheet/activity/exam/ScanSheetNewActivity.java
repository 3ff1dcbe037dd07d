/*
 * Camera screen that reads answer-card images frame by frame, checks each candidate card through a
 * chain of scanner callbacks, and uploads the analyzed result to the "wr/scandtk" endpoint for the
 * exam given in the "jsonData" intent extra. Frames go from a CameraView frame processor into
 * EkScanner. Its check callbacks set the volatile processing flag so new frames are skipped while
 * a card is handled, and its onResult hands the scan to AnswerCardAnalyzer on the main thread. The
 * analyzer's onResult then calls uploadScan, and the upload callbacks, the re-enter dialog and the
 * error callbacks clear processing again. Teachers and students get different bottom bars and
 * success messages, and onCreate must parse the intent before the views and scanner are set up.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.TestScansheetActivity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.greendao.entity.PicCommitTipsEntity;
import com.lanvifen.scansheet.greendao.manager.PicCommitTipsManager;
import com.lanvifen.scansheet.helper.ScanHelper;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.utils.analysis.AnswerCardAnalyzer;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.lanvifen.scansheet.view.dialog.ScanGuideDialog;
import com.lanvifen.scansheet.view.notice.ScanNotice;
import com.github.moqi.scanlib.EkScanner;
import com.github.moqi.scanlib.ScanListener;
import com.github.moqi.scanlib.factory.EkScannerFactory;
import com.google.zxing.client.android.BeepManager;
import com.gyf.immersionbar.ImmersionBar;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Frame;
import com.otaliastudios.cameraview.FrameProcessor;
import com.otaliastudios.cameraview.Size;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描答题卡并上传结果
 */
public class ScanSheetNewActivity extends BaseNetActivity implements View.OnClickListener, ResultListener, AnswerCardAnalyzer.AnalysisListener {

    private CameraView cameraView;
    private EkScanner scanner;
    /**
     * Gate for the frame processor: while true, incoming frames are skipped. The check callbacks
     * and onResult set it; upload completion, the re-enter dialog's no button and the error paths
     * clear it. It is volatile because the camera frame thread reads it while other threads write
     * it.
     */
    private volatile boolean processing;
    /**
     * Limits the mismatched-card toast in showCheckPaperTip to one per six-second window.
     */
    private boolean tipAllowed = true;
    /**
     * Read from preferences in initScanState and given to the analyzer when it is constructed.
     */
    private boolean qaMode = false;
    private BeepManager loader;
    private String testId;
    private String classId;
    /**
     * Set in onResult and read in onSuccess. onSuccess skips all result display when studentNo is
     * empty.
     */
    private String studentNo;
    private CommonDialog reenterDialog;
    /**
     * The re-enter fields are copied from the server response in showReenterDialog and posted
     * again when the user chooses to re-enter.
     */
    private String reenterTip;
    private String reenterTestId;
    private String reenterClassId;
    private String reenterPaperId;
    private String reenterStudentList;
    /**
     * Dot counts from the intent's dotData object. onSampleCheck expects the scanner to report
     * each count doubled, so countALeft 5 must match left 10. They stay 0 when dotData is absent.
     */
    private int countATop;
    private int countALeft;
    private int countARight;
    private int countBTop;
    private int countBLeft;
    private int countBRight;
    private String sideName;
    /**
     * Built in initScanner after isCorrect and qaMode are final. It receives each scan and is
     * paused with setStopped while an upload runs.
     */
    private AnswerCardAnalyzer uploader;
    private ImageView scanLine;
    private TextView progressText;
    private TextView seeScoreText;
    private TextView studentProgressText;
    private TextView studentSeeScoreText;
    private LinearLayout bottomBar;
    private LinearLayout studentBottomBar;
    private TextView topLeftText;
    /**
     * 上一次扫描的成绩单信息
     */
    private TextView lastText;
    /**
     * Parsed intent extra. It stays null when parsing fails, and uploadScan and onClick read it
     * again.
     */
    private JSONObject dataJson;
    /**
     * true 表示本次考试需要录入B面
     */
    private boolean isCorrect = false;
    /**
     * 界面是否处于前台
     */
    private boolean isResumed;
    /**
     * 跳转到当前界面的来源标识
     */
    private String jumpTag;
    /**
     * Built lazily on first use and reused by later calls.
     */
    private CommonDialog tipDialog;
    /**
     * Kept so that startCamera adds the processor only once across repeated resumes.
     */
    private FrameProcessor frameProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_sheet_new);
        ImmersionBar.with(this).init();
        // initData4 must run first because initScanState reads dataJson, testId and classId.
        // initScanner then passes isCorrect and qaMode, which initScanState sets, into the
        // analyzer.
        initData4();
        initViews();
        initScanState();
        initScanner();
    }

    /**
     * Parses the jsonData extra into dataJson and copies classId, testId and the six dot counts.
     * If parsing fails, dataJson stays null, and initScanState checks for that. If the dotData
     * object is missing, dotData.optInt throws; the exception is caught after classId and testId
     * are already set, so the counts stay 0.
     */
    private void initData4() {
        Intent intent = getIntent();
        String jsonData = intent.getStringExtra("jsonData");
        String jump_tag = intent.getStringExtra("jump_tag");
        jumpTag = jump_tag;
        try {
            // 将 jsonData 转换为 JSONObject
            dataJson = new JSONObject(jsonData);
            // 提取各个字段
            classId = dataJson.optString("classId");
            testId = dataJson.optString("testId");

            // 提取 dotData 字段内的各个属性
            JSONObject dotData = dataJson.optJSONObject("dotData");
            countATop = dotData.optInt("countATop");
            countALeft = dotData.optInt("countALeft");
            countARight = dotData.optInt("countARight");
            countBTop = dotData.optInt("countBTop");
            countBLeft = dotData.optInt("countBLeft");
            countBRight = dotData.optInt("countBRight");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        this.cameraView = findViewById(R.id.camera);
        this.scanLine = findViewById(R.id.capture_scan_line);
        this.progressText = findViewById(R.id.tv_progress);
        this.progressText.setOnClickListener(this);
        this.seeScoreText = findViewById(R.id.tv_see_score);
        this.seeScoreText.setOnClickListener(this);
        this.bottomBar = findViewById(R.id.ll_yike_scan_sheet_bottom_bar);

        studentProgressText = findViewById(R.id.tv_student_progress);
        studentSeeScoreText = findViewById(R.id.tv_student_see_score);
        studentSeeScoreText.setOnClickListener(this);
        studentBottomBar = findViewById(R.id.ll_yike_student_scan_sheet_bottom_bar);

        ImageView image_top_left = findViewById(R.id.image_top_left);
        //返回按钮
        image_top_left.setImageResource(R.drawable.ic_back_white);
        image_top_left.setOnClickListener(this);
        topLeftText = findViewById(R.id.tv_top_left);

        ImageView image_top_right_first = findViewById(R.id.image_top_right_first);
        // 帮助按钮
        image_top_right_first.setImageResource(R.drawable.ic_top_bar_help_white);
        image_top_right_first.setVisibility(View.VISIBLE);
        image_top_right_first.setOnClickListener(this);

        findViewById(R.id.btn_debug_see_result).setOnClickListener(this);
        this.lastText = findViewById(R.id.tv_last);
        // Called at the end of view setup, before initScanState and initScanner run.
        showLoading("正在上传扫描结果中...");
    }

    /**
     * Starts the endless scan-line sweep, chooses the teacher or student bottom bar, reads
     * configuration and fills the header and progress texts from dataJson. It also fixes
     * isCorrect, which must be settled before initScanner builds the analyzer.
     */
    private void initScanState() {
        // 初始化扫描线动画效果
        TranslateAnimation mAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
        // The line travels from the top to 90% of the parent height in 2500 ms and then back. A
        // repeat count of -1 makes it repeat forever.
        mAnimation.setDuration(2500);
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(Animation.REVERSE);
        mAnimation.setInterpolator(new LinearInterpolator());
        this.scanLine.setAnimation(mAnimation);

        if (UserIdentityHelper.isStudent()) {
            //学生端,底部显示进度条文字信息,显示布局隐藏
            bottomBar.setVisibility(View.GONE);
            // 已录入布局显示
            studentBottomBar.setVisibility(View.VISIBLE);
        } else {
            //老师端,底部显示进度条文字信息,显示布局显示
            bottomBar.setVisibility(View.VISIBLE);
            // 已录入布局隐藏
            studentBottomBar.setVisibility(View.GONE);
        }

        //班级信息显示出来
        topLeftText.setTextColor(Color.WHITE);
        View parent = (View) topLeftText.getParent();
        parent.setBackgroundColor(Color.parseColor("#99333333"));

        //初始化配置
        qaMode = SpUtils.getBoolean2("sp_qa_scansheet", false);
        this.loader = new BeepManager(this.className);

        // Skipped when initData4 could not parse the extra. The texts then keep their layout
        // defaults and isCorrect stays false.
        if (dataJson != null) {
            if (UserIdentityHelper.isStudent()) {
                String studentName = dataJson.optString("side");
                if (!TextUtils.isEmpty(studentName)) {
                    String typeStr = String.format("已录入:%s", studentName);
                    studentProgressText.setText(typeStr);
                    studentSeeScoreText.setEnabled(true);
                } else {
                    studentSeeScoreText.setEnabled(false);
                }
                //显示考试名称
                topLeftText.setText(dataJson.optString("className"));
            } else {
                //字符串类型
                String finish = dataJson.optString("finish");
                // An empty finish counts as 0 and disables the score button. For example, finish
                // "3" and total "40" enable it and show 已录入:3/40.
                int resultFinish = TextUtils.isEmpty(finish) ? 0 : Integer.parseInt(finish);
                if (resultFinish == 0) {
                    seeScoreText.setEnabled(false);
                } else {
                    seeScoreText.setEnabled(true);
                }
                progressText.setText(String.format("已录入:%s/%s", finish, dataJson.optString("total")));
                //显示考试名称
                topLeftText.setText(dataJson.optString("className"));
                // Shows the last scanned student that onSuccess stored with ScanHelper.saveValue
                // under the same testId and classId.
                lastText.setText(String.format("上一份:%s", ScanHelper.getValue(dataJson.optString("testId"), classId)));

                // Only entries from the class list log an analytics event, and which event depends
                // on whether any card has been entered yet.
                if ("jump_from_class_list".equals(jumpTag)) {
                    if (StringUtils.isEmpty(finish) || "0".equals(finish)) {
                        MobclickAgent.onEvent(className, "sy_1_11");
                    } else {
                        MobclickAgent.onEvent(className, "sy_1_13");
                    }
                }
            }
            String isTrue = dataJson.optString("isCorrect");
            // Only the exact string "1" turns on B-side entry. With isCorrect false, onABCheck
            // rejects every B side.
            if (!TextUtils.isEmpty(isTrue) && TextUtils.equals("1", isTrue)) {
                isCorrect = true;
                // Teachers see the photo-upload tip until they confirm it once for this testId.
                // The tip shows when no entity is stored or when the stored one is not checked.
                if (UserIdentityHelper.isTeacher()) {
                    PicCommitTipsManager manager = PicCommitTipsManager.getInstance();
                    PicCommitTipsEntity entity = manager.findByExamCode(testId);
                    //未确认过提示时展示拍照上传提示
                    if (entity != null) {
                        boolean pass = entity.getIsChecked();
                        if (!pass) {
                            showTipDialog();
                        }
                    } else {
                        showTipDialog();
                    }
                }
            } else {
                isCorrect = false;
            }
        }
    }

    /**
     * 展示拍照上传提示弹窗
     */
    private void showTipDialog() {
        // The dialog has only a positive button. Pressing it stores a checked entity for testId,
        // so initScanState stops showing the tip for this exam.
        if (this.tipDialog == null) {
            this.tipDialog = new CommonDialog.Builder(this.className)
                    .setShowNegative(false)
                    .setPositiveText("我知道了")
                    .setMessage(String.format("本次考试将拍照上传学生非选择题作答记录在线上批改，建议在wifi下进行扫描上传"))
                    .build(new CommonDialog.ButtonListener() {
                        @Override
                        public void onPositiveClick(View view, CommonDialog dialog) {
                            if (null != tipDialog) {
                                tipDialog.dismiss();
                            }
                            PicCommitTipsEntity entity = new PicCommitTipsEntity(null, testId, true);
                            PicCommitTipsManager.getInstance().insert(entity);
                        }

                        @Override
                        public void onNegativeClick(View view, CommonDialog dialog) {
                        }
                    });
        }
        this.tipDialog.show();
    }

    /**
     * Creates the scanner on the app's external "sheet" directory; requireNonNull throws if that
     * directory is unavailable. It then wires the check chain, where each check callback sets
     * processing so frames stop while the current card is judged. The boolean each check returns
     * is this screen's verdict on the card.
     */
    private void initScanner() {
        scanner = EkScannerFactory.createScanner(Objects.requireNonNull(getExternalFilesDir("sheet")).getAbsolutePath());
        scanner.setListener(new ScanListener() {
            @Override
            public boolean onLaplacianStddevCheck(double laplacianStddev) {
                processing = true;
                // Sharpness threshold: a Laplacian standard deviation of 50 or less, such as 42.0,
                // counts as too blurry.
                return laplacianStddev > 50;//模糊度

            }

            @Override
            public boolean onLocateCheck(int leftTopLocateX, int leftTopLocateY,
                                         int rightTopLocateX, int rightTopLocateY,
                                         int leftBottomLocateX, int leftBottomLocateY,
                                         int rightBottomLocateX, int rightBottomLocateY) {
                processing = true;
                // The four corner markers must form a nearly upright rectangle, with each edge
                // drifting less than 200 px. For example, a left-top X of 120 and a left-bottom X
                // of 330 differ by 210, so the check fails.
                return Math.abs(leftTopLocateX - leftBottomLocateX) < 200 &&
                        Math.abs(leftBottomLocateY - rightBottomLocateY) < 200 &&
                        Math.abs(leftTopLocateY - rightTopLocateY) < 200 &&
                        Math.abs(rightTopLocateX - rightBottomLocateX) < 200;
            }

            @Override
            public boolean onSampleCheck(int left, int top, int right, int bottom) {
                processing = true;
                LogUtils.log("onSampleCheck", "\n" +
                        "A面数据\n" +
                        left + "   =countALeft=   " + countALeft * 2 + "\n" +
                        top + "   =countATop=   " + countATop * 2 + "\n" +
                        right + "   =countARight=   " + countARight * 2 + "\n" +
                        bottom + "   =countABottom=   " + 40 + "\n" +

                        "\nB面数据\n" +
                        left + "   =countBLeft=   " + countBLeft * 2 + "\n" +
                        top + "   =countBTop=   " + countBTop * 2 + "\n" +
                        right + "   =countBRight=   " + countBRight * 2 + "\n" +
                        bottom + "   =countBBottom=   " + 0

                );
                // Side A expects the doubled A counts with bottom 40, and side B expects the
                // doubled B counts with bottom 0. For example, countALeft 5, countATop 10 and
                // countARight 3 pass side A only for 10, 20, 6 and 40.
                boolean isACheck = ((left == (countALeft * 2))
                        && (top == (countATop * 2))
                        && (right == (countARight * 2))
                        && (bottom == 40));
                boolean isBCheck = ((left == (countBLeft * 2))
                        && (top == (countBTop * 2))
                        && (right == (countBRight * 2))
                        && (bottom == 0));

                boolean isCheck = isACheck || isBCheck;
                // right 为 0 时不提示
                if (!isCheck && right != 0) {
                    if (tipAllowed) showCheckPaperTip();
                }

                return isCheck;
            }

            @Override
            public boolean onABCheck(String ab) {
                processing = true;
                // B sides are refused unless this exam takes B-side entry. onIgnored then clears
                // processing and tells the user why.
                if (ab.equals("B") && !isCorrect) {
                    onIgnored();
                    return false;
                }
                return true;
            }

            @Override
            public boolean onUidCheck(String uid) {
                LogUtils.log("onUidCheck", "onUidCheck=========" + uid);
                processing = true;
                // IDs that are empty or shorter than four characters are rejected and reported
                // through onUidError.
                if (TextUtils.isEmpty(uid) || uid.length() < 4) {
                    onUidError();
                    return false;
                }
                return true;
            }

            @Override
            public void onResult(String scanResult) {
                processing = true;
                // The analyzer receives the scan on the main thread. processing stays true until
                // the upload path releases it.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        uploader.onScanResult(scanResult);
                    }
                });

            }

            @Override
            public void onError(int errno, String errString) {
                LogUtils.error("mScanner_onError", errno + errString);
                // A scanner error is only logged, and it reopens the gate for the next frame.
                processing = false;
            }
        });

        // Built last so the analyzer gets the final isCorrect and qaMode. This activity is passed
        // in as its listener.
        this.uploader = new AnswerCardAnalyzer(this, isCorrect, qaMode);

    }

    /**
     * Runs on every resume, or after the first-scan guide closes. The lifecycle owner and sound
     * setting are applied each time, but the frame processor is added only once. A second
     * processor would pass every frame to the scanner twice.
     */
    private void startCamera() {
        this.cameraView.setLifecycleOwner(this);
        this.cameraView.setPlaySounds(false);
        if (this.frameProcessor != null) {
            return;
        }
        this.frameProcessor = new FrameProcessor() {
            @Override
            public void process(final Frame frame) {
                synchronized (this) {
                    // Frames that arrive while a card is being checked or uploaded are skipped.
                    if (!processing) scanner.scanForResult(
                            frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight());
                }
            }
        };
        this.cameraView.addFrameProcessor(this.frameProcessor);
    }

    /**
     * Receives the analyzed card and keeps its student number and side for onSuccess. Results that
     * arrive while the screen is paused are dropped. Otherwise frames are blocked and the analyzer
     * is stopped until the upload callbacks release them.
     */
    @Override
    public void onResult(String json, String path, String processPictureStudentNo, String processPictureSide) {
        this.studentNo = processPictureStudentNo;
        this.sideName = processPictureSide;
        LogUtils.log("result ==> " + json);
        synchronized (this) {
            if (this.isResumed) {
                processing = true;
                this.uploader.setStopped(true);
                LogUtils.log("上传\u56d6\u56d6\u56d6\u56d6咯.......");
                uploadScan(json, path);
            }
        }
    }

    /**
     * Sends the first attempt with skip "0"; the re-enter dialog sends the same post again with
     * hold "1" instead. testId and paperId come from dataJson, classId comes from the field, and
     * the card JSON goes in studentList.
     */
    public void uploadScan(String str, String path) {
        postWithProgress("wr/scandtk",
                new String[]{"testId", "paperId", "classId", "studentList", "skip"},
                new String[]{dataJson.optString("testId"), dataJson.optString("paperId"), classId, str, "0"},
                path, this, true);
    }

    /**
     * Deletes the cached files for path in every case. If the screen is paused, the gate reopens
     * at once and nothing is shown. Otherwise the result is displayed and the gate reopens 1.5 s
     * later.
     */
    @Override
    public void onSuccess(String result, String path) {
        LogUtils.log("onReqSuccess  ==  " + result);
        // 删除已经成功上传的缓存文件
        uploader.deleteCachedFiles(path);
        if (!this.isResumed) {
            processing = false;
            uploader.setStopped(false);
            return;
        }
        //更新学生列表
        Intent filterIntent = new Intent("filter_change_student");
        this.className.sendBroadcast(filterIntent);

        if (UserIdentityHelper.isStudent()) {
            try {
                // With no student number, nothing is displayed, but the delayed unlock at the end
                // still runs.
                if (StringUtils.isNotEmpty(this.studentNo)) {
                    JSONObject resultObj = new JSONObject(result);
                    int scoreModify = resultObj.optInt("scoreModify");
                    // When scoreModify is 1, this return skips the delayed unlock. The dialog's no
                    // button, or the callbacks of its repeat upload, clear processing instead.
                    if (scoreModify == 1) {//需要弹窗
                        showReenterDialog(result, path);
                        return;
                    }
                    this.loader.playBeepSoundAndVibrate();
                    // The student message combines the stored real name with the scanned side.
                    String showTxt = String.format("%s%s",
                            SpUtils.getString2("sp_user_real_name", ""), sideName + "面");

                    ScanNotice.show(this.className.getApplicationContext(), showTxt);
                    // The server's side field becomes the entered label.
                    String grideCount = resultObj.optString("side");
                    //已录入
                    studentProgressText.setText(String.format("已录入:%s", grideCount));
                    studentSeeScoreText.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (StringUtils.isNotEmpty(this.studentNo)) {
                    JSONObject resultObj = new JSONObject(result);
                    int scoreModify = resultObj.optInt("scoreModify");
                    if (scoreModify == 1) {//需要弹窗
                        showReenterDialog(result, path);
                        return;
                    }

                    this.loader.playBeepSoundAndVibrate();
                    String studentName = resultObj.optString("studentName");
                    String showTxt = String.format("%s%s面", studentName, sideName);

                    ScanNotice.show(this.className.getApplicationContext(), showTxt);
                    if (StringUtils.isNotEmpty(studentName)) {
                        this.lastText.setText(String.format("上一份:%s%s面", studentName, sideName));
                        // Stored per testId and classId so that initScanState can show it as the
                        // previous card on the next visit.
                        ScanHelper.saveValue(dataJson.optString("testId"), classId, studentName + sideName + "面");
                    }
                    // The count uses the server's hasScanNum, which becomes 0 if absent, over the
                    // total from the intent.
                    this.progressText.setText(String.format("已录入:%d/%s", resultObj.optInt("hasScanNum"), dataJson.optString("total")));
                    this.seeScoreText.setEnabled(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The scanner stays blocked for 1.5 s after a result is shown and then takes frames again.
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    processing = false;
                    uploader.setStopped(false);
                }
            }
        }, 1500L);
    }

    /**
     * 成绩已人工批阅时，询问是否重新录入答题卡
     *
     * @param result 上传接口返回的数据
     * @param path   上传的文件路径
     */
    public void showReenterDialog(String result, String path) {
        // The IDs for the repeat post come from the server response, not from dataJson, and are
        // kept in fields for the button handler. A new dialog is built on each call and stored so
        // that onDestroy can dismiss it.
        try {
            JSONObject resultObj = new JSONObject(result);
            String studentName = resultObj.optString("studentName");
            this.reenterTestId = resultObj.optString("testId");
            this.reenterPaperId = resultObj.optString("paperId");
            this.reenterClassId = resultObj.optString("classId");
            this.reenterStudentList = resultObj.optString("studentList");
            reenterTip = String.format("%s同学该次考试成绩已经进行了人工批阅，请选择是否重新录入答题卡并更新成绩信息", studentName);

            this.reenterDialog = new CommonDialog.Builder(this.className)
                    .setNegativeText("否")
                    .setPositiveText("是")
                    .setMessage(reenterTip)
                    .build(new CommonDialog.ButtonListener() {
                        @Override
                        public void onNegativeClick(View view, CommonDialog dialog) {
                            // Declining only reopens the gate; the card is not uploaded again.
                            if (null != dialog) {
                                dialog.dismiss();
                                ThreadUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (this) {
                                            processing = false;
                                            uploader.setStopped(false);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onPositiveClick(View view, CommonDialog dialog) {
                            if (null != dialog) {
                                dialog.dismiss();
                            }
                            // Accepting posts again with hold "1" and the same file path, so the
                            // outcome returns through onSuccess or onFailure2.
                            postWithProgress("wr/scandtk",
                                    new String[]{"testId", "paperId", "classId", "studentList", "hold"},
                                    new String[]{reenterTestId, reenterPaperId, reenterClassId, reenterStudentList, "1"},
                                    path, ScanSheetNewActivity.this, true);
                        }
                    });

            this.reenterDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure2(String result, String path, String json) {
        // The gate reopens 1.5 s after any failure. The cached files for path are deleted as on
        // success.
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    processing = false;
                    uploader.setStopped(false);
                }
            }
        }, 1500L);
        LogUtils.log("onReq150Failure  ==  " + result);
        // 删除缓存文件
        uploader.deleteCachedFiles(path);
        try {
            JSONObject json2 = new JSONObject(result);
            // intend defaults to -1 when absent, and one specific value logs an extra analytics
            // event. A result that is not JSON is only logged.
            int intend = json2.optInt("intend", -1);
            if (intend == 120072) {
                MobclickAgent.onEvent(className, "sy_1_124");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showCheckPaperTip() {
        // Blocks further toasts for six seconds. The flag comes back only if the screen is still
        // resumed when the delay ends.
        tipAllowed = false;
        ToastUtils.showToast("请确认答题卡与考试是否对应");
        // 六秒后才能再次提示
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed) tipAllowed = true;
            }
        }, 6000L);

    }

    @Override
    public void onIgnored() {
        // Also reached from onABCheck. Like onUidError and onError, it posts to the main thread
        // and leaves processing set while the screen is paused.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isResumed) {
                    processing = false;
                    ToastUtils.showToast("本次考试无需录入B面答题卡");
                }
            }
        });
    }

    public void onUidError() {
        // Reached from onUidCheck when the ID fails its length check.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isResumed) {
                    processing = false;
                    ToastUtils.showToast("请检查填涂双语考号是否正确");
                }
            }
        });
    }

    @Override
    public void onError() {
        // An analysis error has no details, so only a generic toast is shown.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isResumed) {
                    processing = false;
                    ToastUtils.showToast("扫描拿到数据解析异常");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set first so that results and error toasts are accepted again.
        this.isResumed = true;
        boolean isFirst = SpUtils.getBoolean2("sp_guide_first_scan", true);
        // On the first scan ever, the camera starts only after the guide closes. The saved flag
        // lets later resumes start the camera directly.
        if (isFirst) {
            ScanGuideDialog sdog = new ScanGuideDialog(this);
            sdog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    SpUtils.putBoolean("sp_guide_first_scan", false);
                    startCamera();
                }
            });
            sdog.show();
        } else {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With isResumed false, later results, toasts and the tip re-enable are ignored until the
        // screen resumes.
        this.isResumed = false;
        if (null != this.cameraView) this.cameraView.stop();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity goes away, because a dialog still showing on
        // a destroyed activity leaks its window.
        if (null != this.reenterDialog) {
            this.reenterDialog.dismiss();
            this.reenterDialog = null;
        }
        super.onDestroy();
        if (null != this.cameraView && this.cameraView.isStarted())
            this.cameraView.stop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_top_left://返回
                finish();
                break;
            case R.id.tv_see_score://查看成绩单
                // There is no break here: tv_see_score logs its own event and falls through into
                // the shared report branch.
                MobclickAgent.onEvent(this.className, "syls_2_36");
            case R.id.tv_student_see_score:
                MobclickAgent.onEvent(this.className, "sy_1_31");
                try {
                    // getString throws when a key is missing, so any absent field stops the report
                    // from opening. The testId and classId fields are overwritten with the same
                    // keys.
                    testId = dataJson.getString("testId");
                    String url = dataJson.getString("url");
                    classId = dataJson.getString("classId");
                    String className = dataJson.getString("className");
                    String paperId = dataJson.getString("paperId");
                    EkwH5OpenViewData data = new EkwH5OpenViewData();
                    data.url = url;
                    // Teachers get a "成绩单" title without the native title bar, and students get
                    // the plain class name with the native bar.
                    if (UserIdentityHelper.isTeacher()) {
                        data.title = className + "成绩单";
                        data.localTitleBar = false;
                    } else {
                        data.localTitleBar = true;
                        data.title = className;
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("testId", testId);
                    map.put("classId", classId);
                    map.put("paperId", paperId);
                    data.data = map;
                    String viewJson = JsonUtils.toJson2(data);
                    Bundle bundle = new Bundle();
                    bundle.putString("openViewJson", viewJson);
                    // The outer instance is named because the local String className hides the
                    // inherited field.
                    Intent intent = new Intent(ScanSheetNewActivity.this.className, ScoreClassH5Activity.class);
                    // If the report screen is already in the task, the activities above it are
                    // cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_debug_see_result:
                // The debug path passes the current preview size and testId to the test screen.
                Size size = cameraView.getPreviewSize();
                Intent intent = new Intent(className, TestScansheetActivity.class);
                intent.putExtra("testID", testId);
                intent.putExtra("previewSizeWidth", size.getWidth());
                intent.putExtra("previewSizeHeight", size.getHeight());
                startActivity(intent);
                break;
            case R.id.image_top_right_first://帮助
                MobclickAgent.onEvent(className, "syls_2_35");
                MobclickAgent.onEvent(className, "sy_1_30");
                // Shows the guide again without changing the first-scan flag.
                ScanGuideDialog dialog = new ScanGuideDialog(this);
                dialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        // Every result must be granted, and an empty result array counts as granted.
        for (final int result : grantResults) {
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && !this.cameraView.isStarted()) {
            // A camera start that throws shows the hint and closes the screen, just as a denial
            // does.
            try {
                this.cameraView.start();
            } catch (Exception e) {
                ToastUtils.showToast(this.getResources().getString(R.string.scan_camera_hint));
                finish();
            }
        } else {
            ToastUtils.showToast(this.getResources().getString(R.string.scan_camera_hint));
            finish();
        }
    }
}

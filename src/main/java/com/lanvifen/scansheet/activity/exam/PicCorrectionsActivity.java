/*
 * Runs a screen for grading one written answer at a time. It reads the item's ids and details from
 * a JSON string in the launch intent and downloads the answer picture as the background of the
 * drawing view. The user draws marks and types a score on a digit keypad, and on commit the drawn
 * view is uploaded as Base64 together with the ids, the score and the elapsed seconds. A
 * successful response describes the next item, whose picture and details replace the current ones,
 * so the screen cycles through items without restarting. hasDrawing and hasScoreInput record
 * unsaved work and decide whether leaving asks for confirmation. Message 101 on timerHandler
 * drives a blinking cursor under the score field.
 */
package com.lanvifen.scansheet.activity.exam;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.ekwplugins.utils.JsonBuilder;
import com.lanvifen.libxutils.HttpUtils;
import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.ResponseInfo;
import com.lanvifen.libxutils.http.callback.RequestCallBack;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.GuideHorizontalActivity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.common.StoragePaths;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.b.HttpClientProvider;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.Base64Utils;
import com.lanvifen.scansheet.utils.FileUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.correctionpicview.MyChildrenView;
import com.lanvifen.scansheet.view.correctionpicview.MyParentView;
import com.lanvifen.scansheet.view.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONObject;

/**
 * Serves as the click listener for the keypad and toolbar, as the result listener handed to
 * postWithProgress, and as the callback the drawing view reports path changes to.
 */
public class PicCorrectionsActivity extends BaseNetActivity implements View.OnClickListener, ResultListener, MyChildrenView.ChildrenCallback {
    private ImageView backImage;
    private View cursorLine;
    private MyParentView parentView;
    private TextView titleView;
    private TextView describeView;
    private TextView progressView;
    private RelativeLayout topBar;
    private TextView studentNameView;
    private MyChildrenView childrenView;
    private TextView scoreButton0;
    private TextView scoreButton1;
    private TextView scoreButton2;
    private TextView scoreButton3;
    private TextView scoreButton4;
    private TextView scoreButton5;
    private TextView scoreButton6;
    private TextView scoreButton7;
    private TextView scoreButton8;
    private TextView scoreButton9;
    private TextView dotButton;
    private ImageView deleteButton;
    private TextView commitButton;
    private TextView scoreDisplayView;
    private ImageView revokeButton;
    private CommonDialog confirmDialog;
    /**
     * Each handled message 101 schedules the next one a second later, so one message keeps a blink
     * chain alive until message 101 is removed.
     */
    private Handler timerHandler;

    /**
     * Both are in milliseconds; only their difference, cut to whole seconds, is sent as duration.
     */
    private long startTime;
    private long endTime;
    /**
     * These ids are sent back unchanged with every submit; of them, only itemId is replaced from
     * each success response.
     */
    private String classId;
    private String testId;
    private String paperId;
    private String side;
    private String seqNo;
    private String itemId;
    /**
     * Holds the characters typed for the current item. Null means nothing has been typed since the
     * item loaded or since delete, and then commit sends scoreText as it stands.
     */
    private StringBuilder scoreInput;
    /**
     * Starts as the item's preset subScore and is replaced by the typed text at commit; this is
     * the value posted as subScore.
     */
    private String scoreText;
    /**
     * Kept in a field so the permission result callback can start the download after the user
     * answers the request.
     */
    private String answerPicUrl;
    private Drawable answerDrawable;
    private boolean hasDrawing = false;
    private boolean hasScoreInput = false;
    /**
     * Matched in onRequestPermissionsResult to recognise the storage permission request.
     */
    private int readRequestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_corrections);
        // initViews must run first because showCorrectionInfo, called from loadIntentData, writes
        // into the views and uses timerHandler.
        initViews();
        loadIntentData();
        recordStartTime();
        // A missing flag reads as true, so each guide page opens on the first launch only; on that
        // launch both pages are started.
        if (SpUtils.getBoolean2("sp_guide_pic_corrections_1", true)) {
            GuideHorizontalActivity.startGuidePage(activity, 1012);
            SpUtils.putBoolean("sp_guide_pic_corrections_1", false);
        }
        if (SpUtils.getBoolean2("sp_guide_pic_corrections_2", true)) {
            GuideHorizontalActivity.startGuidePage(activity, 1013);
            SpUtils.putBoolean("sp_guide_pic_corrections_2", false);
        }
    }

    // 加载intent的数据
    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded: the ids stay null and no picture is downloaded.
        if (bundle == null) {
            return;
        }
        String json = bundle.getString("openViewJson");
        // intentData is read as a map keyed by strings; the values fill the request ids and the
        // header.
        final EkwH5OpenViewData h5OpenViewData = JsonBuilder.toObject(json, EkwH5OpenViewData.class);
        classId = h5OpenViewData.intentData.get("classId");
        testId = h5OpenViewData.intentData.get("testId");
        paperId = h5OpenViewData.intentData.get("paperId");
        side = h5OpenViewData.intentData.get("side");
        // The key "xuhao" is read into seqNo and sent back under that same key on submit.
        seqNo = h5OpenViewData.intentData.get("xuhao");
        itemId = h5OpenViewData.intentData.get("id");
        showCorrectionInfo(
                h5OpenViewData.intentData.get("name"),
                h5OpenViewData.intentData.get("describe"),
                h5OpenViewData.intentData.get("subScore"),
                h5OpenViewData.intentData.get("studentName"),
                h5OpenViewData.intentData.get("correctNum"),
                h5OpenViewData.intentData.get("totalNum")
        );
        getLoadingDialog().dismiss();
        // The permission check and the download start happen off the main thread; the download
        // itself reports back through its callback.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                answerPicUrl = h5OpenViewData.intentData.get("answerPic");
                //兼容6.0权限管理
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, readRequestCode);
                } else {
                    loadAnswerPic(answerPicUrl);
                }
            }
        });
    }

    /**
     * 请求权限回调方法
     *
     * @param requestCode Int: 请求码
     * @param permissions String[]: 申请的权限组
     * @param grantResults Int[]: 申请结果组
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == readRequestCode) {
            // An empty grantResults, as when the request is cancelled, counts as a denial and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadAnswerPic(answerPicUrl);
            } else {
                ToastUtils.showToast("无法读写内存卡, 请检查是否打开了权限!");
                finish();
            }
        }
    }

    // 记录开始时间
    private void recordStartTime() {
        startTime = System.currentTimeMillis();
    }

    private void initViews() {
        backImage = (ImageView) findViewById(R.id.image_top_left);
        cursorLine = findViewById(R.id.view_line);
        backImage.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_top_left);
        titleView.setOnClickListener(this);

        describeView = (TextView) findViewById(R.id.tv_problems_score);
        progressView = (TextView) findViewById(R.id.tv_corrections_progress);
        topBar = (RelativeLayout) findViewById(R.id.include_top_bar);
        studentNameView = (TextView) findViewById(R.id.tv_student_name);
        scoreDisplayView = (TextView) findViewById(R.id.tv_student_score);
        revokeButton = (ImageView) findViewById(R.id.tv_corrections_revoke);
        revokeButton.setOnClickListener(this);
        childrenView = (MyChildrenView) findViewById(R.id.correction_child_view);
        parentView = (MyParentView) findViewById(R.id.correction_parent_view);
        scoreButton0 = (TextView) findViewById(R.id.tv_score_0);
        scoreButton0.setOnClickListener(this);
        scoreButton1 = (TextView) findViewById(R.id.tv_score_1);
        scoreButton1.setOnClickListener(this);
        scoreButton2 = (TextView) findViewById(R.id.tv_score_2);
        scoreButton2.setOnClickListener(this);
        scoreButton3 = (TextView) findViewById(R.id.tv_score_3);
        scoreButton3.setOnClickListener(this);
        scoreButton4 = (TextView) findViewById(R.id.tv_score_4);
        scoreButton4.setOnClickListener(this);
        scoreButton5 = (TextView) findViewById(R.id.tv_score_5);
        scoreButton5.setOnClickListener(this);
        scoreButton6 = (TextView) findViewById(R.id.tv_score_6);
        scoreButton6.setOnClickListener(this);
        scoreButton7 = (TextView) findViewById(R.id.tv_score_7);
        scoreButton7.setOnClickListener(this);
        scoreButton8 = (TextView) findViewById(R.id.tv_score_8);
        scoreButton8.setOnClickListener(this);
        scoreButton9 = (TextView) findViewById(R.id.tv_score_9);
        scoreButton9.setOnClickListener(this);
        dotButton = (TextView) findViewById(R.id.tv_score_dian);
        dotButton.setOnClickListener(this);
        deleteButton = (ImageView) findViewById(R.id.tv_score_delete);
        deleteButton.setOnClickListener(this);
        commitButton = (TextView) findViewById(R.id.tv_score_commit);
        commitButton.setOnClickListener(this);

        // Without this registration onPathChanged is never called, and the undo button and
        // hasDrawing would not follow the drawing.
        childrenView.setCallback(this);
        // Tapping the score field shows the cursor and restarts the blink. Pending 101 messages
        // are removed first so that two chains never run at once and double the blink rate.
        scoreDisplayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cursorLine.setVisibility(View.VISIBLE);
                timerHandler.removeMessages(101);
                timerHandler.sendEmptyMessageDelayed(101, 1000);
            }
        });

        // 光标闪烁
        timerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A cursor in the GONE state is left as it is, but the chain still reschedules
                // itself until showCorrectionInfo or onDestroy removes message 101.
                if (msg.what == 101) {
                    if (cursorLine.getVisibility() == View.VISIBLE) {
                        cursorLine.setVisibility(View.INVISIBLE);
                    } else if (cursorLine.getVisibility() == View.INVISIBLE) {
                        cursorLine.setVisibility(View.VISIBLE);
                    }
                    timerHandler.sendEmptyMessageDelayed(101, 1000);
                }
            }
        };

        // 调整光标位置
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cursorLine.getLayoutParams();
        // A negative left margin, taken from the m19dp dimension, moves the cursor line left of
        // its laid-out position.
        params.leftMargin = -(int) getResources().getDimension(R.dimen.m19dp);
        cursorLine.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view; each keypad digit and the dot only append one
        // character.
        switch (v.getId()) {
            case R.id.image_top_left:
                // 左上角返回按钮
                MobclickAgent.onEvent(activity, "syls_2_45");
                confirmExit();
                break;
            case R.id.tv_corrections_revoke:
                // 撤销上一个路径操作
                MobclickAgent.onEvent(activity, "sy_1_118");
                // Removes the last drawn path from the drawing view.
                childrenView.undo();
                break;
            case R.id.tv_score_dian:
                // 点
                appendScore(".");
                break;
            case R.id.tv_score_delete:
                // 删除按钮
                MobclickAgent.onEvent(activity, "sy_1_117");
                // Clears the whole input, not one character. With scoreInput null, a later commit
                // sends whatever scoreText already holds. hasScoreInput stays true, so leaving
                // still asks for confirmation.
                scoreInput = null;
                scoreDisplayView.setText("");
                commitButton.setEnabled(false);
                break;
            case R.id.tv_score_commit:
                // 提交下一题批改
                MobclickAgent.onEvent(activity, "sy_1_116");
                MobclickAgent.onEvent(activity, "syls_2_44");
                // Only typed input is validated. For example, "2.5" parses and is sent, while
                // "2..5" shows a toast and the method returns before any upload.
                if (scoreInput != null) {
                    scoreText = scoreInput.toString();
                    try {
                        Float.parseFloat(scoreText);
                    } catch (NumberFormatException e) {
                        ToastUtils.showToast("分数格式不正确");
                        return;
                    }
                }
                // This extra analytics event is recorded only when marks have been drawn.
                if (childrenView != null && childrenView.hasPaths()) {
                    MobclickAgent.onEvent(activity, "sy_1_119");
                }
                // The capture includes the view's background, which is the answer picture, with
                // the drawn paths on top. captureView returns null only for a null view.
                final Bitmap bitmap = captureView(childrenView);
                if (bitmap != null) {
                    getLoadingDialog().show();
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // Encoding and the post run off the main thread behind the loading
                            // dialog. Duration uses integer division, so 95400 ms becomes "95".
                            String data = Base64Utils.bitmapToBase64(bitmap);
                            endTime = System.currentTimeMillis();
                            String duration = "" + (endTime - startTime) / 1000;
                            String subScore = scoreText;
                            String urlStr = "https://capi.school.example/he/teacher/wr/submitcorrect";
                            // Names and values are matched by position in the two arrays. The URL
                            // is also passed as the tag, which onSuccess compares against to
                            // recognise this request.
                            postWithProgress(urlStr, new String[]{"classId", "testId", "paperId", "side", "xuhao", "id", "duration", "subScore", "answerPic"},
                                    new String[]{classId, testId, paperId, side, seqNo, itemId, duration, subScore, data}, urlStr, PicCorrectionsActivity.this, true);
                        }
                    });
                }
                break;
            case R.id.tv_score_0:
                appendScore("0");
                break;
            case R.id.tv_score_1:
                appendScore("1");
                break;
            case R.id.tv_score_2:
                appendScore("2");
                break;
            case R.id.tv_score_3:
                appendScore("3");
                break;
            case R.id.tv_score_4:
                appendScore("4");
                break;
            case R.id.tv_score_5:
                appendScore("5");
                break;
            case R.id.tv_score_6:
                appendScore("6");
                break;
            case R.id.tv_score_7:
                appendScore("7");
                break;
            case R.id.tv_score_8:
                appendScore("8");
                break;
            case R.id.tv_score_9:
                appendScore("9");
                break;
            default:
                break;
        }
    }

    // 点击返回
    private void confirmExit() {
        // Leaves at once only when nothing has been drawn and no score has been typed; otherwise
        // the user must confirm in a dialog.
        if (!hasDrawing && !hasScoreInput) {
            finish();
        } else {
            // Kept in a field so onDestroy can close it if it is still showing.
            confirmDialog = new CommonDialog.Builder(activity)
                    .setCancelable(true)
                    .setMessage("批改信息未提交保存, 确认返回吗?")
                    .setNegativeText("取消")
                    .setPositiveText("确认")
                    .build(new CommonDialog.ButtonListener() {
                        @Override
                        public void onNegativeClick(View self, CommonDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositiveClick(View self, CommonDialog dialog) {
                            dialog.dismiss();

                            finish();
                        }
                    });
            confirmDialog.show();
        }
    }

    /**
     * 获取View的图像
     *
     * @param view View v
     */
    public static Bitmap captureView(View view) {
        // The bitmap takes the view's current size; Bitmap.createBitmap throws for a width or
        // height of zero, as in a view not yet laid out.
        if (view == null) {
            return null;
        }
        Bitmap screenshot;
        screenshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(screenshot);
        // Shifting by the negative scroll offsets draws the visible part of the view at the
        // bitmap's origin.
        c.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(c);
        return screenshot;
    }

    // 添加字符到分数处
    private void appendScore(String str) {
        // Marks the score as unsaved. The builder is created on the first key after a load or a
        // delete, and any appended character enables commit.
        hasScoreInput = true;
        if (scoreInput == null) {
            scoreInput = new StringBuilder();
        }
        scoreInput.append(str);
        scoreDisplayView.setText(scoreInput.toString());
        commitButton.setEnabled(true);
    }

    // 画板行为回调接口
    @Override
    public void onPathChanged() {
        // Called by the drawing view; the undo button is shown only while at least one path
        // exists.
        if (childrenView.hasPaths()) {
            hasDrawing = true;
            revokeButton.setVisibility(View.VISIBLE);
        } else {
            hasDrawing = false;
            revokeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(String json, String tag) {
        // The tag is the request URL given to postWithProgress, so only the submit response takes
        // this branch.
        switch (tag) {
            case "https://capi.school.example/he/teacher/wr/submitcorrect":
                // The item was saved, so leaving no longer needs confirmation.
                hasDrawing = false;
                hasScoreInput = false;

                // 发一个全局广播
                Intent intent = new Intent("filter_pic_corrections_success");
                activity.sendBroadcast(intent);

                // The timer restarts when the response arrives, so the next item's duration counts
                // from here.
                startTime = System.currentTimeMillis();
                try {
                    // On an empty body the flags are already reset and the broadcast sent, but the
                    // old picture, marks and score stay on screen.
                    if (TextUtils.isEmpty(json)) {
                        return;
                    }
                    JSONObject jo = new JSONObject(json);
                    String name = jo.optString("name");
                    String describe = jo.optString("describe");
                    String subScore = jo.optString("subScore");
                    String studentName = jo.optString("studentName");
                    // optString gives "" for a missing key. The next item's picture URL and id
                    // replace the current ones, while the class, test, paper, side and sequence
                    // ids are kept.
                    answerPicUrl = jo.optString("answerPic");
                    itemId = jo.optString("id");
                    String correctNum = jo.optString("correctNum");
                    String totalNum = jo.optString("totalNum");

                    // A successful download clears the drawn paths and swaps the background;
                    // showCorrectionInfo resets the score state for the new item.
                    loadAnswerPic(answerPicUrl);
                    showCorrectionInfo(name, describe, subScore, studentName, correctNum, totalNum);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    // 显示批改信息到顶部
    private void showCorrectionInfo(String name, String describe, String subScore, String studentName, String correctNum, String totalNum) {
        // The preset score becomes scoreText, so committing without typing resends it. Clearing
        // scoreInput drops any typed text from the previous item.
        scoreText = subScore;
        scoreInput = null;

        titleView.setText(name);
        describeView.setText("(" + describe + ")");
        studentNameView.setText(studentName);
        // Commit starts enabled only when the item already has a score; otherwise a key must be
        // typed first.
        if (TextUtils.isEmpty(subScore)) {
            scoreDisplayView.setText("");
            commitButton.setEnabled(false);
        } else {
            scoreDisplayView.setText(subScore);
            commitButton.setEnabled(true);
        }

        // The span covers only correctNum. For correctNum "3" and totalNum "10", text is "批改进度:
        // 3/10" with length 10, so start is 10-2-1-1=6 and end is 10-2-1=7, which covers the "3".
        // The size is 19 in dip units.
        String text = "批改进度: " + correctNum + "/" + totalNum;
        SpannableString spannableString = new SpannableString(text);
        try {
            spannableString.setSpan(
                    new AbsoluteSizeSpan(19, true),
                    text.length() - totalNum.length() - correctNum.length() - 1,
                    text.length() - totalNum.length() - 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#666666")),
                    text.length() - totalNum.length() - correctNum.length() - 1,
                    text.length() - totalNum.length() - 1,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressView.setText(spannableString);

        // 光标重置
        cursorLine.setVisibility(View.GONE);
        // The cursor is hidden and its blink chain stopped for the new item; a tap on the score
        // field starts it again.
        timerHandler.removeMessages(101);
    }

    @Override
    public void onFailure2(String errString, String tag, String errCode) {
        // 发一个全局广播
        Intent intent = new Intent("filter_pic_corrections_success");
        activity.sendBroadcast(intent);

        try {
            // Expects an error body with a data object. When data.intend equals either of the two
            // listed codes the screen closes. A body that is not JSON, or one without data, is
            // only logged.
            JSONObject jo = new JSONObject(errString);
            JSONObject joData = jo.optJSONObject("data");
            String intend = joData.optString("intend");
            if (!TextUtils.isEmpty(intend) && (TextUtils.equals("120051", intend) || TextUtils.equals("120052", intend))) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAnswerPic(String url) {
        HttpUtils httpClient = HttpClientProvider.getHttpClient(getApplicationContext());
        // The local path is the package directory plus the name taken from the URL, so a picture
        // with the same name is written to the same file.
        final String filePath = StoragePaths.packageDir + FileUtils.getFileName(url);

        httpClient.download(url, filePath, new RequestCallBack<File>() {
            @Override
            public void onStart() {
                super.onStart();
                // The loading dialog stays up from the start of the download until it succeeds or
                // fails.
                getLoadingDialog().show();
                LogUtils.log("onStart");
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                LogUtils.log("isUploading");
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtils.log(msg);
                // On failure the previous picture and drawing remain and the user sees a toast.
                getLoadingDialog().dismiss();
                ToastUtils.showToast("图片下载失败");
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                getLoadingDialog().dismiss();
                // If the file cannot be decoded, the previous background and any drawn paths are
                // left unchanged.
                Bitmap bg = BitmapFactory.decodeFile(filePath);
                if (bg != null) {
                    answerDrawable = new BitmapDrawable(bg);

                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The old marks are cleared before the new picture is set so they do
                            // not appear on top of the next answer.
                            childrenView.clear();
                            childrenView.setBackground(answerDrawable);
                            getLoadingDialog().dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * 返回按钮
     */
    @Override
    public void onBackPressed() {
        // The back key uses the same rule as the top-left button, so unsaved marks or a typed
        // score need confirmation.
        confirmExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A confirmation dialog still showing when the activity is destroyed is closed with it.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        if (timerHandler != null) {
            // Removing message 101 ends the blink chain so no further messages are handled after
            // destruction.
            timerHandler.removeMessages(101);
        }
    }
}

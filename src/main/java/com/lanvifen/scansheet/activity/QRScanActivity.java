/*
 * Runs a continuous camera barcode scan whose handling depends on the scan_type extra read in
 * onIntentReceived. afterInit sets the hint text and buttons for that type, asks for the camera
 * permission and registers this activity as the decode callback. barcodeResult filters empty,
 * throttled and foreign codes, keeps the text after the first '=' in scanCode and posts it to the
 * request for the current type. onSuccess then dispatches on the request URL string, which must
 * equal the tag given to postWithProgress, to open the next screen. audioRequesting and
 * audioNeedRefresh carry state for type 1 between the scan, the response and the return to this
 * screen.
 */
package com.lanvifen.scansheet.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.activity.exam.ExamAddClassH5Activity;
import com.lanvifen.scansheet.activity.exam.ExamAudioActivity;
import com.lanvifen.scansheet.activity.exam.ExamClassListH5Activity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.activity.exam.PhotoRecognitionActivity;
import com.lanvifen.scansheet.greendao.manager.DownAudioManager;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.CustomDecoratedBarcodeView;
import com.lanvifen.scansheet.view.CustomFinderView;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.gyf.immersionbar.ImmersionBar;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫描界面
 */

public class QRScanActivity extends BaseNetActivity implements View.OnClickListener, ResultListener, BarcodeCallback {

    private CustomDecoratedBarcodeView barcodeView;
    private BeepManager beepManager;

    private TextView downPageView;
    private ImageView backButton, cameraButton;
    private TextView titleView;

    /**
     * Self reference used for intents and as the decode and network callback.
     */
    private QRScanActivity activity = this;

    /**
     * Set when the audio screen is opened, so that onResume re-checks the download link once the
     * user comes back.
     */
    private boolean audioNeedRefresh;

    private CustomFinderView finderView;
    /**
     * In afterInit any value other than 0, 2 or 3 gets the audio hint like type 1, but
     * barcodeResult posts nothing for such values and only beeps.
     */
    private int scanType = 0;    //1,跟读扫描获取跟读任务,2,习题解锁扫描解锁试卷;0,老师布置扫描获取试卷,3,听力扫描
    /**
     * onResume starts the camera only when this is true; it is set either in afterInit or in
     * onRequestPermissionsResult.
     */
    private boolean cameraPermissionGranted;
    /**
     * Kept after the request because openAddClass forwards it once the response arrives.
     */
    private String scanCode;
    /**
     * Time of the last accepted scan in milliseconds; it starts at 0, so the first scan always
     * passes the throttle.
     */
    private long lastScanTime;
    /**
     * Blocks a second audio lookup while one is in flight; cleared in onSuccess for the audio tag
     * and in onFailure2.
     */
    private boolean audioRequesting;

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        // A missing extra gives 0, the teacher assignment mode.
        scanType = intent.getIntExtra("scan_type", 0);
    }

    @Override
    public void initData() {
        super.initData();
        titleView = findViewById(R.id.tv_topbar_title);
        downPageView = findViewById(R.id.tv_goto_down_page);
        backButton = findViewById(R.id.image_topbar_left);
        barcodeView = findViewById(R.id.decorated_barcode_view);
        finderView = findViewById(R.id.zxing_viewfinder_view);
        cameraButton = findViewById(R.id.iv_to_camera);
        ImmersionBar.with(this).init();
    }

    @Override
    public void afterInit() {
        super.afterInit();
        String title = getResources().getString(R.string.top_title_qr);
        titleView.setText(title);
        backButton.setImageResource(R.drawable.ic_back_white);
        titleView.setTextColor(getResources().getColor(R.color.text_white_color));
        // Types 0 and 2 hide the download link here, and updateDownPageVisibility keeps it hidden
        // for them.
        if (scanType == 0) {
            finderView.setHintText(getResources().getString(R.string.scan_qr_hint));
            downPageView.setVisibility(View.GONE);
        }
        if (scanType == 2) {
            finderView.setHintText(getResources().getString(R.string.scan_unlock_hint));
            downPageView.setVisibility(View.GONE);
        }
        if (scanType == 3) {
            finderView.setHintText(getResources().getString(R.string.scan_listen_hint));
            downPageView.setVisibility(View.GONE);
            cameraButton.setVisibility(View.VISIBLE);
        } else if (scanType != 0 && scanType != 2) {
            finderView.setHintText(getResources().getString(R.string.scan_audio_hint));
        }
        // Request code 1000 is matched in onRequestPermissionsResult; until it is granted,
        // onResume does not resume the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "===>开始申请权限");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1000);
        } else {
            cameraPermissionGranted = true;
            Log.i(TAG, "===>无需申请权限");
        }
        //1,跟读扫描获取跟读任务,2,解锁任务扫描解锁试卷;0,老师布置扫描获取试卷
        barcodeView.decodeContinuous(activity);
        beepManager = new BeepManager(activity);
        updateDownPageVisibility();
    }

    @Override
    public void initListeners() {
        super.initListeners();
        backButton.setOnClickListener(this);
        downPageView.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each navigation choice finishes this screen; the camera button opens photo recognition
        // with scan_to set to 3.
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.tv_goto_down_page:
                startActivity(new Intent(activity, DownloadActivity.class));
                finish();
                break;
            case R.id.iv_to_camera:
                Intent intent = new Intent(activity, PhotoRecognitionActivity.class);
                intent.putExtra("scan_to", 3);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view sees the key first; the activity gets it only when the view does not
        // consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Required by BarcodeCallback; candidate points are not used.
     */
    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with pause in onPause; it is skipped while the permission is still missing.
        if (cameraPermissionGranted) {
            barcodeView.resume();
        }
        // Only type 1 opens the audio screen without finishing, so only that return needs the
        // refresh.
        if (scanType == 1 && audioNeedRefresh) {
            //从获取音频结果页回来
            updateDownPageVisibility();
            audioNeedRefresh = false;
        }
    }

    /**
     * Types 0, 2 and 3 always hide the link. Once the link is visible it stays visible without a
     * new query. Otherwise it shows only if DownAudioManager returns stored records. For example,
     * with type 1 and no records the link is GONE; after returning from the audio screen it is
     * checked again and shows if records now exist.
     */
    private void updateDownPageVisibility() {
        if (scanType == 0 || scanType == 2 || scanType == 3) {
            downPageView.setVisibility(View.GONE);
            return;
        }
        if (downPageView.getVisibility() == View.VISIBLE) {
            return;
        }
        List<?> findAll = DownAudioManager.getInstance().findAll();
        if (StringUtils.isNotEmpty(findAll)) {
            downPageView.setVisibility(View.VISIBLE);
        } else {
            downPageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1000 is the code used in afterInit; other codes go to the base class.
        if (requestCode == 1000) {
            // An empty result array, as from a cancelled dialog, counts as a denial, which shows a
            // toast and closes the scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionGranted = true;
                Log.i(TAG, "===>已获取权限");
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.scan_camera_hint), Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera whenever the screen leaves the foreground.
        barcodeView.pause();
        LogUtils.info(TAG, "===>onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.info(TAG, "===>onDestroy");
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Null results or blank text are dropped without a beep.
        if (result == null || StringUtils.isEmpty(result.getText())) {
            return;
        }
        long cur_time = System.currentTimeMillis();
        // Accepts at most one code per 2000 ms. For example, with a scan accepted at 10000, a scan
        // at 11500 is ignored (1500 < 2000) and one at 12000 is accepted. Ignored scans do not
        // move lastScanTime.
        if (cur_time - lastScanTime < 2000) {
            return;
        }
        lastScanTime = cur_time;
        String barcodeResult = result.getText();
        LogUtils.info(TAG, "barcodeResult===>" + barcodeResult);
        // Only text containing one of these two hosts counts as a valid code; anything else gets
        // the mismatch toast and a beep.
        if (barcodeResult.contains("api.legacy.example") || barcodeResult.contains("api.scan.example")) {
            // Takes everything after the first '='. For example, "…?code=AB12" gives "AB12", and
            // "a=1&b=2" gives "1&b=2". With no '=', indexOf returns -1, so the whole text is used.
            scanCode = barcodeResult.substring(barcodeResult.indexOf("=") + 1);
            if (scanType == 0) {
                // The same string is both the request address and the tag that onSuccess switches
                // on, so the two must stay identical.
                postWithProgress("https://api.scan.example/he/teacher/wr/checkclassallchoice",
                        new String[]{"code"},
                        new String[]{scanCode},
                        "https://api.scan.example/he/teacher/wr/checkclassallchoice",
                        this,
                        true);
            } else if (scanType == 2) {
                postWithProgress("https://api.scan.example/he/teacher/paper/scancodeunlock",
                        new String[]{"code"},
                        new String[]{scanCode},
                        "https://api.scan.example/he/teacher/paper/scancodeunlock",
                        this,
                        true);
            } else if (scanType == 3) {
                postWithProgress("https://api.scan.example/he/student/ls/scan",
                        new String[]{"code"},
                        new String[]{scanCode},
                        "https://api.scan.example/he/student/ls/scan",
                        this,
                        true);
            } else if (scanType == 1) {
                // While an audio lookup is pending, repeat scans return before the beep, so they
                // give no feedback.
                if (audioRequesting) {
                    return;
                }
                audioRequesting = true;
                postWithProgress("audio/getaudioinfo",
                        new String[]{"code"},
                        new String[]{scanCode},
                        "audio/getaudioinfo",
                        activity,
                        true);
            }
            // Beeps for every accepted code, including unknown types that sent no request.
            beepManager.playBeepSoundAndVibrate();
        } else {
            ToastUtils.showToast(getResources().getString(R.string.scan_qr_mismatch));
            beepManager.playBeepSoundAndVibrate();
        }
    }

    @Override
    public void onSuccess(String object, String url) {
        // Branches on the tag passed with the request, not on the response content.
        switch (url) {
            //听力扫描
            case "https://api.scan.example/he/student/ls/scan":
                // Listening scan: opens the page from the response and leaves the scanner.
                openH5Page(object);
                finish();
                break;
            //老师布置作业扫描
            case "https://api.scan.example/he/teacher/wr/checkclassallchoice":
                try {
                    JSONObject jsonObject = new JSONObject(object);
                    // Values other than 1 and 2 open nothing, but the screen is still finished
                    // below.
                    int choiceAll = jsonObject.getInt("choiceAll");//1 未全部did   2 已全部did
                    if (choiceAll == 1) {
                        openAddClass();
                    } else if (choiceAll == 2) {
                        ToastUtils.showToast("所有班级都已参加考试");
                        EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
                        openViewData.url = jsonObject.getString("url");
                        openViewData.title = jsonObject.getString("title");
                        // The response must carry data.testId and data.paperId. If either is
                        // missing, getString throws, the class list never opens, and only the
                        // finish below runs.
                        JSONObject datajson = jsonObject.getJSONObject("data");
                        String testId = datajson.getString("testId");
                        String paperId = datajson.getString("paperId");
                        HashMap<String, String> data2 = new HashMap<>();
                        data2.put("testId", testId);
                        data2.put("paperId", paperId);
                        openViewData.data = data2;
                        openViewData.localTitleBar = true;
                        String main = JsonUtils.toJson2(openViewData);
                        Bundle bundle = new Bundle();
                        bundle.putString("openViewJson", main);
                        Intent intent = new Intent(activity, ExamClassListH5Activity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a parse error as well, so a bad response still closes the scanner.
                finish();
                break;
            //使用习题解锁试卷扫描,直接进入考试页面
            case "https://api.scan.example/he/teacher/paper/scancodeunlock":
                // The exam main screen is started between these two application calls, and this
                // order is kept here.
                MyApplication.getInstance().beginExamFlow();
                startActivity(new Intent(activity, ExamMainActivity.class));
                MyApplication.getInstance().endExamFlow();
                finish();
                break;
            case "audio/getaudioinfo":
                // Cleared first so that a later scan can ask again even when this branch returns
                // early.
                audioRequesting = false;
                // An empty body shows a toast and leaves the scanner open for another try.
                if (StringUtils.isEmpty(object)) {
                    ToastUtils.showToast(getResources().getString(R.string.audio_no_resource));
                    return;
                }
                try {
                    JSONObject json = new JSONObject(object);
                    // optString gives an empty string when the key is absent, which is treated
                    // like no resource.
                    String url3 = json.optString("normalUrl");
                    if (StringUtils.isEmpty(url3)) {
                        ToastUtils.showToast(getResources().getString(R.string.audio_no_resource));
                        return;
                    }
                    // Triggers the download-link check in onResume when the user returns.
                    audioNeedRefresh = true;
                    MobclickAgent.onEvent(activity, "sy_1_37");
                    Intent intent2 = new Intent(activity, ExamAudioActivity.class);
                    intent2.putExtra("jump_tag", "jump_from_scan_audio");
                    // The raw response is handed over whole, and this screen stays open underneath
                    // the audio screen.
                    intent2.putExtra("audioData", object);
                    startActivity(intent2);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached only when the body is not valid JSON.
                ToastUtils.showToast(getResources().getString(R.string.audio_no_resource));
                break;
        }
    }

    /**
     * Opens the add-class page with a local title bar and a fixed title but no url, passing
     * scanCode as code so that page can reuse the scan.
     */
    private void openAddClass() {
        EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
        openViewData.localTitleBar = true;
        openViewData.title = getResources().getString(R.string.top_title_add_class);
        String main = JsonUtils.toJson2(openViewData);
        Bundle bundle = new Bundle();
        bundle.putString("openViewJson", main);
        Intent intent = new Intent(activity, ExamAddClassH5Activity.class);
        intent.putExtra("jump_tag", "jump_from_scan");
        intent.putExtra("code", scanCode);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * 打开接口返回的url对应的H5页面
     */
    private void openH5Page(String object) {
        // The response must contain url; on a parse error nothing opens, yet the caller still
        // finishes the scanner.
        try {
            JSONObject jsonObject = new JSONObject(object);
            EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
            openViewData.url = jsonObject.getString("url");
            // Unlike the other pages opened here, this one has no local title bar.
            openViewData.localTitleBar = false;
            String main = JsonUtils.toJson2(openViewData);
            Bundle bundle = new Bundle();
            bundle.putString("openViewJson", main);
            Intent intent = new Intent(activity, BaseH5Activity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onFailure2(String object, String url, String msg) {
        // Any failed request clears the audio guard; no message is shown here.
        audioRequesting = false;
    }

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_scan_qr;
    }

}

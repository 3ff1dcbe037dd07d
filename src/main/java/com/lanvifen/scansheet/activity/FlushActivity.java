/*
 * Splash screen driven by a JSON string in the "mFlushResult" extra. It shows the image with
 * Glide, counts down once a second on a Handler and updates the skip label as it goes. Leaving by
 * countdown, skip or image tap cancels pending ticks, then opens the home screen (the main page if
 * logged in, otherwise login) and finishes. An image tap with both an address and a type opens the
 * target on top of home, either in FlushEndActivity or in a browser.
 */
package com.lanvifen.scansheet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.activity.login.LoginSelectActivity;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.gyf.immersionbar.ImmersionBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：闪屏页
 */
public class FlushActivity extends BaseActivity {

    /**
     * Message code for countdown ticks; removeMessages with this code cancels any pending tick.
     */
    private static final int WAIT_MESSAGE = 0x65;
    /**
     * 图片显示
     */
    private ImageView flushImage;
    /**
     * 图片地址
     */
    private String picUrl;
    /**
     * 标题
     */
    private String title;
    /**
     * 跳转地址
     */
    private String targetAddr;
    /**
     * 图片的id
     */
    private String flushId;
    /**
     * 图片的type
     */
    private String openType;
    /**
     * 传入的闪屏数据
     */
    private String flushResult;
    /**
     * 跳过
     */
    private TextView skipView;
    /**
     * 等待时间
     */
    private int waitSeconds;
    /**
     * 倒计时Handler
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flush);
        initViews();
        initBeforeCreate();
    }

    /**
     * 功能描述：启动页面前执行的动作
     */
    private void initBeforeCreate() {
        Intent intent = getIntent();
        if (intent != null) {
            flushResult = intent.getStringExtra("mFlushResult");
        }
        try {
            // Without the extra the method returns here, leaving no image, no countdown and no
            // click handlers.
            if (TextUtils.isEmpty(flushResult)) return;
            JSONObject jsonObject = new JSONObject(flushResult);
            picUrl = jsonObject.optString("picurl");
            title = jsonObject.optString("title");
            targetAddr = jsonObject.optString("addr");
            flushId = jsonObject.optString("id");
            // A missing "wait" key gives 0, which still starts the countdown.
            waitSeconds = jsonObject.optInt("wait");
            openType = jsonObject.optString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Glide.with(context).load(picUrl).into(flushImage);
        // Any value of 0 or more starts the countdown; a negative one sets up no timer and no skip
        // handler.
        if (waitSeconds >= 0){
            skipView.setText("跳过" + waitSeconds + "s");
            skipView.setVisibility(View.VISIBLE);
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case WAIT_MESSAGE:
                            // Pre-decrement: with wait 3 the label reads 3s, then 2s and 1s on the
                            // next ticks, and the third tick reaches 0 and navigates. With wait 0,
                            // the first tick gives -1 and navigates after one second.
                            if (--waitSeconds <= 0) {
                                handler.removeMessages(WAIT_MESSAGE);
                                navigateHome();
                                finish();
                            } else {
                                skipView.setText("跳过" + waitSeconds + "s");
                                // Each tick schedules the next one, so only one tick is pending at
                                // a time.
                                handler.sendEmptyMessageDelayed(WAIT_MESSAGE, 1000);
                            }
                            break;
                    }
                }
            };
            handler.sendEmptyMessageDelayed(WAIT_MESSAGE, 1000);
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeMessages(WAIT_MESSAGE);
                    navigateHome();
                    finish();
                }
            });
        }
        flushImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTarget(targetAddr,openType);
            }
        });
    }

    private void openTarget(String targetAddr, String openType) {
        // If either value is empty the tap does nothing, and the countdown keeps running.
        if (!TextUtils.isEmpty(targetAddr) && !TextUtils.isEmpty(openType)){
            // handler is null when the countdown was never started.
            if (handler != null){
                handler.removeMessages(WAIT_MESSAGE);
            }
            // Home is started first so the target page opens above it; "app" opens the address in
            // FlushEndActivity, and any other type hands it to the browser.
            if ("app".equals(openType)){
                navigateHome();
                EkwH5OpenViewData mainData = new EkwH5OpenViewData();
                mainData.url = targetAddr;
                mainData.title = title;
                mainData.localTitleBar = true;
                // The page data travels as JSON under "openViewJson" in the extras.
                String openViewJson = JsonUtils.toJson2(mainData);
                Bundle bundle = new Bundle();
                bundle.putString("openViewJson", openViewJson);
                Intent intent = new Intent(context, FlushEndActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }else {
                navigateHome();
                openInBrowser(targetAddr);
                finish();
            }
        }
    }

    /**
     * 在系统默认浏览器中打开链接
     * @param url 链接地址
     */
    private void openInBrowser(String url) {
        // Catching here keeps an address that no installed app can open from crashing the splash.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 功能描述：初始化View
     */
    private void initViews() {
        flushImage = findViewById(R.id.iv_flush_image);
        skipView = findViewById(R.id.tv_skip_flush);
        ImmersionBar.with(this).init();
    }

    /**
     * 功能描述：跳转到对应首页
     */
    private void navigateHome() {
        if (SpUtils.getBoolean2("sp_is_logined", false)) {
            startActivity(new Intent(context, ExamMainActivity.class));
        } else {
            startActivity(new Intent(context, LoginSelectActivity.class));
            // Passing 0 for both animations turns off the transition into the login screen.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending ticks stops a queued message from navigating after the activity is
        // gone.
        if (handler != null) {
            handler.removeMessages(WAIT_MESSAGE);
        }
    }
}

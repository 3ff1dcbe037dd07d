/*
 * Hosts a web page chosen by the "common_web_type" intent extra. initViews maps each known type to
 * a title string and a server path, then appends query parameters to form mMainUrl. Some types add
 * extras to the top bar: a feedback button for students on the help page, and a help icon on the
 * invite-code page that reopens this activity for the instructions page. On the about page, a
 * hidden passphrase panel appears after ten title taps. A correct passphrase stores a flag and
 * sets the Bugtags invocation event to 2; a wrong one resets it to 0. Pages can also ask the app
 * to copy a code to the clipboard through customizedLocalEvent.
 */
package com.lanvifen.scansheet.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugtags.library.Bugtags;
import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.helper.ParamsBuilder;
import com.lanvifen.scansheet.helper.UserIdentityHelper;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.KeyboardUtils;
import com.lanvifen.scansheet.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bugtags使用弹出框，展示
 */

public class CommonWebH5Activity extends BaseH5Activity {

    /** 记录点击点击事件的==》连续打开口令输入框 */
    private int tapCount = 0;

    /**
     * The layout must contain the et_enter_code and rl_bugtags_show views, because initViews looks
     * them up by id in the activity's content.
     */
    @Override
    protected void setContentXML() {
        setContentView(R.layout.activity_base_web_add_bugtags_h5);
    }

    /**
     * This overload only runs for activities whose manifest sets persistableMode, and it adds
     * nothing beyond the superclass call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    /**
     * Bugtags口令
     */
    private EditText codeInput;
    /**
     * 声明布局（口令测试控制）
     */
    private RelativeLayout bugtagsLayout;
    /**
     * 外部进入的网页类型
     */
    private String pageType;
    /**
     * 传入页面地址
     */
    private String pageUrl;
    /**
     * 页面标题
     */
    private String pageTitle;

    @Override
    protected void initViews() {
        // Created and marked for the local title bar before super.initViews() runs, so the base
        // setup already sees this object; the title is filled in afterwards, per page type.
        mInputData = new EkwH5OpenViewData();
        mInputData.localTitleBar = true;

        super.initViews();

        //初始化视图
        codeInput = (EditText) findViewById(R.id.et_enter_code);
        bugtagsLayout = (RelativeLayout) findViewById(R.id.rl_bugtags_show);

        // Comparing against the literal first keeps a missing (null) extra from throwing; a
        // missing or unknown type matches no branch below.
        pageType = getIntent().getStringExtra("common_web_type");

        if ("page_scan_help".equals(pageType)) {
            mInputData.title = getResources().getString(R.string.top_title_scan_help);
            pageUrl = ApiUrls.getBaseUrl() + ApiUrls.howToScanPath;
        } else if ("page_user_info".equals(pageType)) { // 用户信息
            mInputData.title = getResources().getString(R.string.top_title_user_info);
            pageUrl = ApiUrls.getBaseUrl() + ApiUrls.accountUserInfoPath;
        } else if ("page_user_center_help".equals(pageType)) { // 使用帮助
            mInputData.title = getResources().getString(R.string.user_center_help);
            pageUrl = ApiUrls.getBaseUrl() + ApiUrls.helpPath;
            // Only students get the feedback button, placed in the help page's right-hand text
            // slot.
            if(UserIdentityHelper.isStudent()) {
                setupFeedbackButton(mRightTv);
            }
        } else if ("page_user_center_about".equals(pageType)) { // 关于
            mInputData.title = getResources().getString(R.string.user_center_about);
            pageUrl = ApiUrls.getBaseUrl() + ApiUrls.aboutPath;
            // Only the about page wires up the ten-tap passphrase panel.
            onVideoDone();
        } else if ("page_user_center_invite_code".equals(pageType)) { // 邀请码说明【已使用的邀请码】
            mInputData.title = getResources().getString(R.string.user_center_invite);
            pageUrl = ApiUrls.getBaseUrl() + ApiUrls.invitationCodeListPath;
            // The help icon opens a new copy of this page for the invite-code instructions,
            // through onQuit.
            topRightFirstImage.setImageResource(R.drawable.top_bar_help);
            topRightFirstImage.setVisibility(View.VISIBLE);
            topRightFirstImage.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onQuit();
                        }
                    });

        } else if ("page_user_center_invite_code_help".equals(pageType)) { // 邀请码使用说明
            mInputData.title = getResources().getString(R.string.user_center_invite_help);
            pageUrl = ApiUrls.getBaseUrl() + ApiUrls.invitationCodeInstructionsPath;
        } else if ("page_invite_help".equals(pageType)) {
            mInputData.title = getResources().getString(R.string.user_center_invite_help);
            pageUrl = ApiUrls.getBaseUrl() + ApiUrls.classCodeInstructionsPath;
        }
        mTitleTv.setText(pageTitle);
        // Empty key and value arrays are passed, so the query string holds only what
        // ParamsBuilder.buildParams adds by itself; the result follows a literal "?".
        mMainUrl = pageUrl + "?" + ParamsBuilder.buildParams(new String[]{}, new String[]{});
    }

    /**
     * 功能描述: 设置意见反馈按钮
     */
    private void setupFeedbackButton(TextView textView) {
        // Shows the view with fixed text, and makes a click call into the feedback SDK twice, the
        // first call passing the back_selector drawable.
        textView.setVisibility(View.VISIBLE);
        textView.setText("意见反馈");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.alibaba.sdk.android.feedback.impl.a_2.a(R.drawable.back_selector);// 设置返回按钮
                com.alibaba.sdk.android.feedback.impl.a_2.a();
            }
        });
    }

    /**
     * 功能描述: 触发条件，到关于【我们】页面，触碰十次title，出现口令输入框
     */
    private void onVideoDone(){
        // Each title tap increments tapCount, and the panel appears on exactly the tenth tap
        // whichever Bugtags event is current. Taps 11 and later change nothing, because the count
        // equals 10 only once until a correct passphrase resets it to 0.
        mTitleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Bugtags.currentInvocationEvent() == 2) {
                    tapCount++;
                    if (tapCount == 10) {
                        bugtagsLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    tapCount++;
                    if (tapCount == 10) {
                        bugtagsLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts an action id equal to KeyEvent.KEYCODE_ENTER, IME_ACTION_UNSPECIFIED or
                // IME_ACTION_DONE; any other editor action leaves everything unchanged.
                if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The comparison against the bugtags_code string resource is exact and
                    // case-sensitive, so surrounding spaces make it fail.
                    if (v.getText().toString().equals(activity.getResources().getString(R.string.bugtags_code))) {
                        bugtagsLayout.setVisibility(View.GONE);
                        // Stored so the enabled state can be read back from preferences under this
                        // key.
                        SpUtils.putBoolean("sp_bugtags_flag", true);
                        //将bugtags事件打开
                        Bugtags.setInvocationEvent(2);
                        //输入正确，关闭键盘
                        KeyboardUtils.hideKeyboard(codeInput);
                        // Resetting the count lets another ten taps bring the panel back.
                        tapCount = 0;
                    } else {
                        // On a wrong entry the panel stays visible with an emptied field, while
                        // the stored flag and the invocation event are both turned off.
                        ToastUtils.showToast("口令不对~");
                        codeInput.setText("");
                        SpUtils.putBoolean("sp_bugtags_flag", false);
                        Bugtags.setInvocationEvent(0);
                    }
                }
                // Returning false leaves the editor action unconsumed, so the editor's default
                // handling still runs.
                return false;
            }
        });
    }

    @Override
    public boolean customizedLocalEvent(String functionName, String funcParams) {
        // Starts as true, so a "copyCode" call reports handled even when its JSON fails to parse;
        // any other name returns the superclass result.
        boolean isFunctionProcessed = true;

        switch (functionName) {
            // 复制strCode到剪切板
            case "copyCode":
                // A missing "strCode" key copies an empty string, because optString returns "" in
                // that case.
                try {
                    JSONObject jsonObject = new JSONObject(funcParams);
                    //得到粘贴管理器
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    //创建ClipData对象
                    ClipData clipData = ClipData.newPlainText("text", jsonObject.optString("strCode"));
                    //添加ClipData对象到剪切板中
                    cm.setPrimaryClip(clipData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                isFunctionProcessed = super.customizedLocalEvent(functionName, funcParams);
        }

        return isFunctionProcessed;
    }

    /**
     * 功能描述：打开邀请码使用说明页面
     */
    private void onQuit(){
        // Reuses this activity with a different type, so the new instance takes the
        // invitation-code instructions branch in initViews.
        Intent intent = new Intent(this, CommonWebH5Activity.class);
        intent.putExtra("common_web_type", "page_user_center_invite_code_help");
        startActivity(intent);
    }
}

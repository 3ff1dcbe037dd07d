/*
 * Lets a teacher share a class invitation to QQ, Qzone, WeChat or WeChat Moments, and shows the
 * invitation details as scrollable, selectable text. The "jump_extra_data" JSON gives the share
 * url and a list of key/value rows, and "jump_from" chooses the analytics event ids and which
 * change flag to set. Before each share it sets "sp_stu_manage_page_changed" or
 * "sp_class_manage_page_changed", and ClassManageH5Activity reads that flag in onResume to reload
 * its page. Lifecycle order is onIntentReceived, then initData to find the views, initListeners
 * and afterInit to fill the content. QQ share results go back to the Tencent SDK through
 * onActivityResult.
 */
package com.lanvifen.scansheet.activity.usercenter;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.CommonWebH5Activity;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.listener.TencentUiListener;
import com.lanvifen.scansheet.helper.ShareHelper;
import com.lanvifen.scansheet.utils.HighlightUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteStudentActivity extends BaseNetActivity implements View.OnClickListener {

    private ImageView topLeftIcon;
    private TextView topTitleTv;
    private ImageView topRightIcon;

    /**
     * "page_stu_manage" selects the student-page event ids and flag; any other value, null
     * included, selects the class-page ones.
     */
    private String jumpFrom;
    /**
     * JSON string with a "url" field and a "data" array of {key, val} objects; afterInit parses
     * it.
     */
    private String jumpExtraData;
    /**
     * Stays null if the extra data fails to parse as JSON, because it is only assigned after
     * parsing succeeds.
     */
    private String shareUrl;

    private TextView contentTv;
    private TextView shareWxTv;
    private TextView shareQqTv;
    private TextView shareWxCircleTv;
    private TextView shareQzoneTv;

    @Override
    public void onIntentReceived(Intent data) {
        super.onIntentReceived(data);
        jumpFrom = data.getStringExtra("jump_from");
        jumpExtraData = data.getStringExtra("jump_extra_data");
    }

    @Override
    public void initData() {
        super.initData();

        topLeftIcon = (ImageView) findViewById(R.id.image_top_left);

        topTitleTv = (TextView) findViewById(R.id.tv_top_left);
        topTitleTv.setText(getResources().getString(R.string.top_title_invite_stu));

        topRightIcon = (ImageView) findViewById(R.id.image_top_right_first);
        topRightIcon.setImageResource(R.drawable.top_bar_help);
        topRightIcon.setVisibility(View.VISIBLE);

        TextView shareHintTv = (TextView) findViewById(R.id.tv_share_hint);
        shareHintTv.setText(HighlightUtils.highlightMatchesBold(ContextCompat.getColor(activity, R.color.colorPrimary), getResources().getString(R.string.invite_share_hint), "30"));

        contentTv = (TextView) findViewById(R.id.tv_content);
        // The movement method lets the content scroll on its own; the touch listener below keeps
        // the parent from taking those gestures.
        contentTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        shareWxTv = (TextView) findViewById(R.id.tv_share_wx);
        shareQqTv = (TextView) findViewById(R.id.tv_share_qq);
        shareWxCircleTv = (TextView) findViewById(R.id.tv_share_wxc);
        shareQzoneTv = (TextView) findViewById(R.id.tv_share_qzone);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        topLeftIcon.setOnClickListener(this);
        topRightIcon.setOnClickListener(this);
        shareQqTv.setOnClickListener(this);
        shareQzoneTv.setOnClickListener(this);
        shareWxTv.setOnClickListener(this);
        shareWxCircleTv.setOnClickListener(this);

        // Keep the parent from stealing scroll gestures while the content is touched
        contentTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event to the TextView, so scrolling and text
                // selection still work.
                return false;
            }
        });
    }

    @Override
    public void afterInit() {
        super.afterInit();

        StringBuilder builder = new StringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(jumpExtraData);
            // Adds "&v=2.5" as written, which assumes the url already has a query string.
            shareUrl = jsonObject.optString("url") + "&v=2.5";

            JSONArray data = jsonObject.optJSONArray("data");
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject temp = data.optJSONObject(i);
                    // Each row is the key, twelve spaces, then the value; entries [{A,1},{B,2}]
                    // give "A            1" and "B            2" on two lines.
                    builder.append(temp.optString("key")).append("            ").append(temp.optString("val"));
                    // The separator goes only between rows, so the text has no trailing newline.
                    if (i < data.length() - 1) {
                        builder.append("\n");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contentTv.setText(builder.toString());
        contentTv.setTextIsSelectable(true);
    }

    @Override
    public void onClick(View v) {
        // Each share button logs an analytics event chosen by jumpFrom, checks that the client app
        // is installed, marks the calling page as changed and then shares the same fixed title and
        // description with shareUrl.
        switch (v.getId()) {
            case R.id.image_top_left:
                finish();
                break;
            case R.id.image_top_right_first:
                openHelpPage();
                break;
            // In student mode this button logs the same event id as the WeChat Moments button.
            case R.id.tv_share_qzone:
                if ("page_stu_manage".equals(jumpFrom)) {
                    MobclickAgent.onEvent(activity, "sy_1_78");
                } else {
                    MobclickAgent.onEvent(activity, "sy_1_75");
                }
                // When the client is missing, a toast is shown and the method returns before the
                // page is marked or anything is shared.
                if (!ShareHelper.isQqInstalled()) {
                    ToastUtils.showToast(getResources().getString(R.string.share_no_qq));
                    return;
                }
                // The flag is set before the share is handed off, so the calling page reloads on
                // its next resume even if the user cancels the share.
                markPageChanged();
                // The second argument is 1 on the tv_share_qzone and tv_share_wxc buttons and 0 on
                // the plain QQ and WeChat buttons.
                ShareHelper.shareToQq(activity, 1, "同学们,来一起考试吧!", "示例周报推出了手机阅卷功能,快加入班级一起试试吧!", shareUrl);
                break;
            case R.id.tv_share_qq: {
                if ("page_stu_manage".equals(jumpFrom)) {
                    MobclickAgent.onEvent(activity, "sy_1_79");
                } else {
                    MobclickAgent.onEvent(activity, "sy_1_74");
                }
                if (!ShareHelper.isQqInstalled()) {
                    ToastUtils.showToast(getResources().getString(R.string.share_no_qq));
                    return;
                }
                markPageChanged();
                ShareHelper.shareToQq(activity, 0, "同学们,来一起考试吧!", "示例周报推出了手机阅卷功能,快加入班级一起试试吧!", shareUrl);
            }
            break;
            case R.id.tv_share_wxc: {
                if ("page_stu_manage".equals(jumpFrom)) {
                    MobclickAgent.onEvent(activity, "sy_1_78");
                } else {
                    MobclickAgent.onEvent(activity, "sy_1_73");
                }
                if (!ShareHelper.isWxInstalled()) {
                    ToastUtils.showToast(getResources().getString(R.string.share_no_wx));
                    return;
                }
                markPageChanged();
                ShareHelper.shareToWx(activity, 1, "同学们,来一起考试吧!", "示例周报推出了手机阅卷功能,快加入班级一起试试吧!", shareUrl);
            }
            break;
            case R.id.tv_share_wx: {
                if ("page_stu_manage".equals(jumpFrom)) {
                    MobclickAgent.onEvent(activity, "sy_1_77");
                } else {
                    MobclickAgent.onEvent(activity, "sy_1_72");
                }
                if (!ShareHelper.isWxInstalled()) {
                    ToastUtils.showToast(getResources().getString(R.string.share_no_wx));
                    return;
                }
                markPageChanged();
                ShareHelper.shareToWx(activity, 0, "同学们,来一起考试吧!", "示例周报推出了手机阅卷功能,快加入班级一起试试吧!", shareUrl);
            }
            break;
        }
    }

    /**
     * Sets the change flag that ClassManageH5Activity checks in onResume, the student flag only
     * when jumpFrom is "page_stu_manage".
     */
    private void markPageChanged() {
        if ("page_stu_manage".equals(jumpFrom)) {
            SpUtils.putBoolean("sp_stu_manage_page_changed", true);
        } else {
            SpUtils.putBoolean("sp_class_manage_page_changed", true);
        }
    }

    /**
     * Opens CommonWebH5Activity with "common_web_type" set to "page_invite_help".
     */
    private void openHelpPage() {
        Intent intent = new Intent(activity, CommonWebH5Activity.class);
        intent.putExtra("common_web_type", "page_invite_help");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hand QQ share results back to the Tencent SDK
        if (resultCode == RESULT_OK) {
            if (requestCode == 10103 || requestCode == 10104) {
                Tencent.onActivityResultData(requestCode, resultCode, data, new TencentUiListener());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_invite_student;
    }
}

/*
 * Builds the login screen's agreement line, a single string resource with three tappable ranges.
 * Each range opens a web page in BaseAndroidWebViewAct. The page's title, its URL (the base URL
 * from ApiUrls.getBaseUrl() plus a path) and a title-bar flag are serialized to JSON and passed in
 * the intent extras under the key openViewJson. initView looks up the privacy views, stores the
 * bottom layout and checkbox in protected fields, and then wires the text.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseAndroidWebViewAct;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.utils.JsonUtils;

public class LoginPrivacyBaseAct extends BaseNetActivity {

    /**
     * Null until initView runs; both this field and the checkbox come from whatever layout is
     * already set when initView is called.
     */
    protected LinearLayout privacyBottomLayout;
    protected CheckBox privacyCheckBox;

    @Override
    public void initView() {
        // The parent's view setup runs before any lookups here.
        super.initView();
        TextView P_privace_tv = findViewById(R.id.private_content);
        privacyBottomLayout = findViewById(R.id.ll_bottom_privacy);
        privacyCheckBox = findViewById(R.id.checkbox_pri);
        setupPrivacyText(P_privace_tv);
    }


    private void setupPrivacyText(TextView txtView) {
        // A transparent highlight keeps a tapped link from leaving a coloured background behind.
        txtView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // The span offsets below are character indices into this resource text. If the wording
        // changes, the ranges must be moved with it, and an end index past the text length makes
        // setSpan throw IndexOutOfBoundsException.
        spannableStringBuilder.append(getResources().getText(R.string.login_privacy));
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Page settings for the user agreement, opened with the local title bar shown.
                EkwH5OpenViewData openData = new EkwH5OpenViewData();
                openData.localTitleBar = true;
                openData.title = "示例应用用户协议";
                openData.url = ApiUrls.getBaseUrl() + ApiUrls.userAgreementPath;
                String openViewJson = JsonUtils.toJson(openData);
                Bundle bundle = new Bundle();
                bundle.putString("openViewJson",openViewJson);;
                Intent intent =new Intent(mContext, BaseAndroidWebViewAct.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Links are drawn in the primary colour with no underline, replacing the default
                // link look.
                ds.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                ds.setUnderlineText(false);
            }
        }, 5, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                EkwH5OpenViewData openData = new EkwH5OpenViewData();
                openData.localTitleBar = true;
                openData.title = "示例应用隐私政策";
                openData.url = ApiUrls.getBaseUrl() + ApiUrls.privacyPath;
                String openViewJson = JsonUtils.toJson(openData);
                Bundle bundle = new Bundle();
                bundle.putString("openViewJson",openViewJson);;
                Intent intent =new Intent(mContext, BaseAndroidWebViewAct.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                ds.setUnderlineText(false);
            }
        }, 12, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                EkwH5OpenViewData openData = new EkwH5OpenViewData();
                // Unlike the other two links, this page opens with localTitleBar set to false.
                openData.localTitleBar = false;
                openData.title = "未成年信息保护规则";
                openData.url = ApiUrls.getBaseUrl() + ApiUrls.minorProtectionPath;
                String openViewJson = JsonUtils.toJson(openData);
                Bundle bundle = new Bundle();
                bundle.putString("openViewJson",openViewJson);;
                Intent intent =new Intent(mContext, BaseAndroidWebViewAct.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null));
                ds.setUnderlineText(false);
            }
        }, 19, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the ClickableSpan onClick handlers never receive taps, and
        // the spans would only change how the text is drawn.
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
        txtView.setText(spannableStringBuilder);
    }
}

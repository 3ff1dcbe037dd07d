/*
 * Asks the user to accept the privacy policy before continuing. A checkbox holds the consent and
 * can also be toggled from a larger surrounding view. A detail link opens the policy page in
 * BaseH5Activity, and the start button proceeds only when the box is checked.
 */
package com.lanvifen.scansheet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;

import com.lanvifen.ekwplugins.data.EkwH5OpenViewData;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.utils.JsonUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;

/**
 * 隐私政策提示，勾选同意后才能继续使用
 */
public class PrivacyHintAct extends AppCompatActivity {

    private CheckBox readPolicyBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_hint);

        readPolicyBox = findViewById(R.id.cb_read_policy);
        // This separate view toggles the checkbox, so taps beside the box also change it.
        findViewById(R.id.view_cb_read_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readPolicyBox.toggle();
            }
        });

        //隐私政策
        findViewById(R.id.tv_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
                openViewData.localTitleBar = true;
                openViewData.title = "\u53cc\u8bed\u4f18\u699c\u9690\u79c1\u653f\u7b56";
                // The policy address is the base URL from ApiUrls plus the privacy path, so it
                // follows whatever base URL is in effect.
                openViewData.url = ApiUrls.getBaseUrl() + ApiUrls.privacyPath;

                // BaseH5Activity receives the whole page description as one JSON string under the
                // openViewJson key, not as separate extras.
                String dataJson = JsonUtils.toJson2(openViewData);
                Bundle bundle = new Bundle();
                bundle.putString("openViewJson", dataJson);

                Intent intent = new Intent(PrivacyHintAct.this, BaseH5Activity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readPolicyBox.isChecked()) {
                    // Consent is stored under sp_should_show_privacy before moving on to
                    // StartActivity, and finishing removes this screen from the back stack.
                    SpUtils.putBoolean("sp_should_show_privacy", false);
                    startActivity(new Intent(PrivacyHintAct.this, StartActivity.class));
                    finish();
                } else {
                    // When the box is unchecked, the screen stays open and shows a toast, and
                    // nothing is stored.
                    ToastUtils.showToast("\u8bf7\u5728\u9605\u8bfb\u5e76\u540c\u610f\u9690\u79c1\u653f\u7b56\u540e\u4f7f\u7528");
                }
            }
        });

    }
}

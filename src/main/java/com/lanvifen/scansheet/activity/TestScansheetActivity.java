/*
 * Debug screen that shows the testID and preview-size extras as plain text in a TextView it
 * creates itself.
 */
package com.lanvifen.scansheet.activity;

import android.content.Intent;
import android.widget.TextView;

import com.lanvifen.scansheet.activity.base.BaseActivity;

/**
 * 调试：查看本次扫描的试卷与预览尺寸
 */
public class TestScansheetActivity extends BaseActivity {

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        TextView textView = new TextView(this);
        // Missing size extras show as 0, and a missing testID prints as null.
        textView.setText(String.format("testID: %s\npreview: %dx%d", intent.getStringExtra("testID"),
                intent.getIntExtra("previewSizeWidth", 0), intent.getIntExtra("previewSizeHeight", 0)));
        // Replaces any content, because BaseActivity calls onIntentReceived after its layout step.
        setContentView(textView);
    }
}

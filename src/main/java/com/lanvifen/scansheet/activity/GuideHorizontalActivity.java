/*
 * Shows one of two correction guide images full-screen and closes on the first tap or on Back,
 * each time with no closing animation. startGuidePage passes a numeric code as an intent extra,
 * onIntentReceived reads it, and initData finds the views and chooses the drawable. Only codes
 * 1012 and 1013 select an image; any other code leaves it unset. It uses the same layout as
 * GuideActivity.
 */
package com.lanvifen.scansheet.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseActivity;

public class GuideHorizontalActivity extends BaseActivity {

    private RelativeLayout guideLayout;
    private ImageView guideImage;
    /**
     * Defaults to 0 when the extra is missing, which matches neither case.
     */
    private int guidePage;

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        guidePage = intent.getIntExtra("extra_guide_page", 0);
    }

    @Override
    public void initData() {
        super.initData();
        guideLayout = findViewById(R.id.layout_guide);
        guideImage = findViewById(R.id.image_guide);
        initBeforeCreate();
    }

    private void initBeforeCreate() {
        switch (guidePage) {
            case 1012:
                guideImage.setImageResource(R.drawable.guide_pic_corrections_1);
                break;
            case 1013:
                guideImage.setImageResource(R.drawable.guide_pic_corrections_2);
                break;
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        guideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no group mode here, so any tap on the layout ends the guide.
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    public static void startGuidePage(Activity context, int guideIds) {
        Intent intent = new Intent(context, GuideHorizontalActivity.class);
        intent.putExtra("extra_guide_page", guideIds);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back and finishes with no transition; other keys go to the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_guide;
    }
}

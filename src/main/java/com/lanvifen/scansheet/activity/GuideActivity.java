/*
 * Shows full-screen guide images over the current screen and closes on a tap or on Back, in both
 * cases with no closing animation. A caller uses startGuidePage with a numeric code or
 * startGuideGroup with an array of drawable ids. onIntentReceived reads whichever extra was set,
 * and initData then finds the views and picks the first image. In group mode each tap on the
 * layout advances through the array until it runs out. A single code maps to one fixed drawable.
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

public class GuideActivity extends BaseActivity {

    private RelativeLayout guideLayout;
    private ImageView guideImage;
    /**
     * Single-page code from the launch intent; it is 0 when the extra is absent, which matches no
     * case below and so sets no image.
     */
    private int guidePage;
    /**
     * Ordered drawable ids for multi-page mode; null when started through startGuidePage, and when
     * non-empty it takes precedence over guidePage.
     */
    private int[] guideGroup;
    /**
     * Index of the next group image to show; it starts at 1 because initBeforeCreate already shows
     * element 0.
     */
    private int guideIndex = 1;

    @Override
    public void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        guidePage = intent.getIntExtra("extra_guide_page", 0);
        guideGroup = intent.getIntArrayExtra("extra_guide_group");
    }

    @Override
    public void initData() {
        super.initData();
        guideLayout = findViewById(R.id.layout_guide);
        guideImage = findViewById(R.id.image_guide);
        // Must run after the views are found and after onIntentReceived has filled guideGroup or
        // guidePage; otherwise no image can be chosen.
        initBeforeCreate();
    }

    private void initBeforeCreate() {
        if (guideGroup != null && guideGroup.length > 0) {
            guideImage.setImageResource(guideGroup[0]);
            return;
        }
        // Each listed code maps to one drawable; any other value, including the default 0, falls
        // through and leaves the image unset.
        switch (guidePage) {
            case 1000:
                guideImage.setImageResource(R.drawable.guide_class_list);
                break;
            case 1001:
                guideImage.setImageResource(R.drawable.guide_class_score);
                break;
            case 1002:
                guideImage.setImageResource(R.drawable.guide_subject_details);
                break;
            case 1003:
                guideImage.setImageResource(R.drawable.guide_add_class);
                break;
            case 1004:
                guideImage.setImageResource(R.drawable.guide_change_keguanti);
                break;
            case 1005:
                guideImage.setImageResource(R.drawable.guide_exam_list);
                break;
            case 1006:
                guideImage.setImageResource(R.drawable.guide_usercenter_score);
                break;
            case 1007:
                guideImage.setImageResource(R.drawable.guide_tinglibofang);
                break;
            case 1008:
                guideImage.setImageResource(R.drawable.guide_class_score_share);
                break;
            case 1009:
                guideImage.setImageResource(R.drawable.guide_usercenter_score_no_end);
                break;
            case 1010:
                guideImage.setImageResource(R.drawable.guide_student_user_score);
                break;
            case 1011:
                guideImage.setImageResource(R.drawable.guide_student_user_score_changed);
                break;
            case 1012:
                guideImage.setImageResource(R.drawable.guide_pic_corrections_1);
                break;
            case 1013:
                guideImage.setImageResource(R.drawable.guide_pic_corrections_2);
                break;
            case 1014:
                guideImage.setImageResource(R.drawable.guide_select_exam_class_1);
                break;
            case 1015:
                guideImage.setImageResource(R.drawable.guide_select_exam_class_2);
                break;
            case 1016:
                guideImage.setImageResource(R.drawable.guide_exam_list_2);
                break;
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        guideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves through the group one image per tap and then closes. With three ids, the
                // first tap shows index 1, the second shows index 2 and leaves guideIndex at 3,
                // and the third finishes. In single-page mode guideGroup is null, so the first tap
                // closes.
                if (guideGroup != null && guideGroup.length > 0 && guideIndex < guideGroup.length) {
                    guideImage.setImageResource(guideGroup[guideIndex++]);
                } else {
                    finish();
                    // Passing 0 for both animations closes the overlay with no transition.
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    /**
     * Sets only the single-page extra, so guideGroup stays null in the started activity.
     */
    public static void startGuidePage(Activity context, int guideIds) {
        Intent intent = new Intent(context, GuideActivity.class);
        intent.putExtra("extra_guide_page", guideIds);
        context.startActivity(intent);
    }

    /**
     * Sets only the group extra. An empty array falls back to guidePage, which is then 0 and shows
     * nothing.
     */
    public static void startGuideGroup(Activity context, int[] guideIds) {
        Intent intent = new Intent(context, GuideActivity.class);
        intent.putExtra("extra_guide_group", guideIds);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the guide the same way the final tap does, and returns true so the default
        // back handling does not also run.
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

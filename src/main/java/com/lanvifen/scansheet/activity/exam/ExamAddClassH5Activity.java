/*
 * Opens the H5 page for choosing classes for an exam, building mMainUrl from the intent's
 * jump_tag: from the class list it sends paperId and testId, from a scan it sends the scanned
 * code. On first entry it starts two guide pages, each only once. The web events "openView" and
 * "exam_page_changed" are handled here, the latter broadcasting "filter_exam_changed" so
 * AllExamActivity reloads its list; other events go to the base class.
 */
package com.lanvifen.scansheet.activity.exam;

import android.content.Intent;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.ParamsBuilder;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;

public class ExamAddClassH5Activity extends BaseH5Activity {
    private String paperId, testId, jumpTag;
    private String scanCode;

    @Override
    public void initViews() {
        super.initViews();
        jumpTag = getIntent().getStringExtra("jump_tag");
        // Other jump_tag values read no extras and leave mMainUrl unchanged here.
        if ("jump_from_class_list".equals(jumpTag)) {
            paperId = getIntent().getStringExtra("paperId");
            testId = getIntent().getStringExtra("testId");
        } else if ("jump_from_scan".equals(jumpTag)) {
            scanCode = getIntent().getStringExtra("code");
        }
        LogUtils.info(className, "jumpTag===>" + jumpTag);
        mTitleTv.setText(getResources().getString(R.string.top_title_add_class));
        if ("jump_from_class_list".equals(jumpTag)) {
            mMainUrl = ApiUrls.getBaseUrl() + ApiUrls.wrGetTestClassListPath+"?"+ParamsBuilder.buildParams(new String[]{"paperId", "testId"}, new String[]{paperId, testId});
        } else if ("jump_from_scan".equals(jumpTag)) {
            mMainUrl = ApiUrls.getBaseUrl() + ApiUrls.wrGetTestClassListPath+"?"+ParamsBuilder.buildParams(new String[]{"code"}, new String[]{scanCode});
        }
        /*首次进入时显示选择班级的引导页*/
        if (SpUtils.getBoolean2("sp_guide_select_exam_class_2", true)) {
            GuideActivity.startGuidePage(activity, 1015);
            SpUtils.putBoolean("sp_guide_select_exam_class_2", false);
        }
        if (SpUtils.getBoolean2("sp_guide_select_exam_class_1", true)) {
            GuideActivity.startGuidePage(activity, 1014);
            SpUtils.putBoolean("sp_guide_select_exam_class_1", false);
        }
    }

    @Override
    public boolean customizedLocalEvent(final String eventAction, final String value) {
        LogUtils.debug("customizedLocalEvent", "ExamAddClassH5Activity  " + eventAction + "  " + value);
        switch (eventAction) {
            case "openView":
                // jsOpenView and finish run together on the main thread, so the new page opens and
                // this one closes; returning true marks the event as handled.
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        jsOpenView(value);
                        finish();
                    }
                });
                return true;
            case "exam_page_changed":
                SpUtils.putBoolean("sp_exam_page_changed", true);
                Intent intent1 = new Intent("filter_exam_changed");
                activity.sendBroadcast(intent1);
                return true;
            default:
                return super.customizedLocalEvent(eventAction, value);
        }
    }

    @Override
    public void onProxyRequest(String data) {
    }

}

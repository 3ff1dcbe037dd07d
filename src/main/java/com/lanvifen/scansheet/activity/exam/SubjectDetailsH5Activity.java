/*
 * Opens the subject details web page. On the first visit only, it starts guide page 1002, then
 * stores "sp_guide_subject_details" as false so later visits skip it.
 */
package com.lanvifen.scansheet.activity.exam;

import com.lanvifen.scansheet.activity.GuideActivity;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.utils.SpUtils;

/**
 * <p>
 * Description:科目详情
 */

public class SubjectDetailsH5Activity extends BaseH5Activity {

    @Override
    protected void initViews() {
        super.initViews();
        if (SpUtils.getBoolean2("sp_guide_subject_details", true)) {
            GuideActivity.startGuidePage(activity, 1002);
            SpUtils.putBoolean("sp_guide_subject_details", false);
        }
    }

}

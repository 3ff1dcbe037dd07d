/*
 * Shows the score comparison page for the testId passed in the intent, under a fixed title.
 */
package com.lanvifen.scansheet.activity.exam;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseH5Activity;
import com.lanvifen.scansheet.b.ApiUrls;
import com.lanvifen.scansheet.helper.ParamsBuilder;

public class ScoreCompareH5Activity extends BaseH5Activity {
    private String testId;

    @Override
    protected void initViews() {
        super.initViews();
        testId = getIntent().getStringExtra("testId");
        String temp = ParamsBuilder.buildParams(new String[]{"testId"}, new String[]{testId});
        // Set after super.initViews, with the single testId parameter appended after "?".
        mMainUrl = ApiUrls.scoreCompareUrl + "?" + temp;
        mTitleTv.setText(getResources().getString(R.string.top_title_score_compare));
    }
}

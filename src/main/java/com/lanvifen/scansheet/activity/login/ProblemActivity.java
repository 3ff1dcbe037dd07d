/*
 * Shows a help screen: its top-bar back arrow closes it, and its service entry records an
 * analytics event and then hands off to LoginHelper.callService.
 */
package com.lanvifen.scansheet.activity.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseActivity;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.umeng.analytics.MobclickAgent;

public class ProblemActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView telServiceView;

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_problem;
    }

    @Override
    public void initData() {
        super.initData();

        backButton = findViewById(R.id.image_topbar_left);
        telServiceView = findViewById(R.id.tv_tel_service);
    }

    @Override
    public void initListeners() {
        super.initListeners();

        backButton.setOnClickListener(this);
        telServiceView.setOnClickListener(this);
    }

    /**
     * One listener serves both views by switching on the tapped view's id; the analytics event is
     * recorded before the service call starts.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;

            case R.id.tv_tel_service:
                MobclickAgent.onEvent(className, "sy_1_5");
                LoginHelper.callService(className);
                break;
        }
    }
}

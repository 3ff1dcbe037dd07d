/*
 * Lets a user pick teacher or student sign-up: each choice logs its own MobclickAgent event, then
 * opens the matching profile-completion screen, and the back arrow closes this screen.
 */
package com.lanvifen.scansheet.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseNetActivity;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

/**
 * 选择认证身份
 */
public class SelectRegisterIdentityActivity extends BaseNetActivity implements View.OnClickListener {

    private ImageView imageTopbarBack;
    private TextView titleText;
    private RelativeLayout teacherLayout;
    private RelativeLayout studentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_register_identity);
        ImmersionBar.with(this).statusBarDarkFont(true).init();
        // 初始化控件
        initViews();

    }

    /**
     * The title is set in code, and the back arrow and both identity rows all route to this
     * activity's onClick.
     */
    private void initViews() {
        imageTopbarBack = (ImageView) findViewById(R.id.image_topbar_left);
        imageTopbarBack.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_topbar_title);
        titleText.setText("选择认证身份");
        teacherLayout = (RelativeLayout) findViewById(R.id.rl_teacher_identity);
        teacherLayout.setOnClickListener(this);
        studentLayout = (RelativeLayout) findViewById(R.id.rl_student_identity);
        studentLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
            case R.id.rl_teacher_identity:
                //选择教师身份
                MobclickAgent.onEvent(mContext, "sy_2_17");
                navigateToIdentity(false);
                break;
            case R.id.rl_student_identity:
                //选择学生身份
                MobclickAgent.onEvent(mContext, "sy_2_18");
                navigateToIdentity(true);
                break;
        }
    }


    /**
     * 进入各个身份完善资料界面
     *
     * @param flag true-学生；false-教师
     */
    private void navigateToIdentity(boolean flag) {
        // True opens the student screen and false the teacher one; finish is not called, so
        // backing out returns here.
        if (flag) {
            startActivity(new Intent(mContext, PerfectInfoStudentActivity.class));
        } else {
            startActivity(new Intent(mContext, PerfectInfoTeacherActivity.class));
        }
    }
}

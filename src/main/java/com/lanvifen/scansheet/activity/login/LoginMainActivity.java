/*
 * Shows the entry screen: the logo slides up and shrinks to three quarters over one second, and
 * only after that do the login and register buttons slide up 200 pixels while fading in. Tapping a
 * button logs an analytics event and opens the login-choice or registration screen. The back key
 * needs two presses within two seconds to exit the app.
 */
package com.lanvifen.scansheet.activity.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseActivity;
import com.lanvifen.scansheet.utils.DisplayUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

public class LoginMainActivity extends BaseActivity implements View.OnClickListener {

    private TextView loginButton;
    private TextView registerButton;

    private ImageView logoImage;

    /**
     * Time in milliseconds of the last back press that showed the exit hint; it starts at zero, so
     * the first press always shows the hint.
     */
    private long lastBackTime;

    @Override
    public int getLayoutId() {
        return R.layout.activity_login_main;
    }

    @Override
    public void initView() {
        super.initView();
        loginButton = findViewById(R.id.tv_login);
        registerButton = findViewById(R.id.tv_register);
        logoImage = findViewById(R.id.image_logo_center);

        // Built here but started only from the logo set's end listener, so the buttons appear
        // after the logo has moved.
        final AnimatorSet textSet = new AnimatorSet();
        textSet.setDuration(1000);

        ObjectAnimator translate1 = new ObjectAnimator();
        // Each button starts 200 pixels below its laid-out position and slides back to zero
        // offset.
        translate1 = ObjectAnimator.ofFloat(loginButton, "translationY", 200.0f, 0.0f);

        ObjectAnimator translate2 = new ObjectAnimator();
        translate2 = ObjectAnimator.ofFloat(registerButton, "translationY", 200.0f, 0.0f);

        ObjectAnimator anim1 = new ObjectAnimator();
        anim1 = ObjectAnimator.ofFloat(loginButton, "alpha", 0f, 1f);

        ObjectAnimator anim2 = new ObjectAnimator();
        anim2 = ObjectAnimator.ofFloat(registerButton, "alpha", 0f, 1f);

        // The set's 1000 ms duration applies to all four animators, which run together.
        textSet.play(translate1).with(translate2).with(anim1).with(anim2);

        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measuring with unspecified specs gives the logo's wanted height without waiting for a
        // layout pass.
        logoImage.measure(w, h);
        int scrHeight = DisplayUtils.getScreenHeight();
        int logoHeight = logoImage.getMeasuredHeight();

        // 放大或缩小logo期望移动的高度
        float center = (scrHeight - logoHeight) / 2.0f;
        float top = scrHeight * 0.165f; // logo垂直移动的最终高度
        // Scaling to 0.75 about the view's center pushes its top edge down by an eighth of its
        // height, so that eighth is added back; e.g. screen 2000 and logo 400 give center 800, top
        // 330 and a move of 800 - 330 + 50 = 520 pixels.
        float logoPositionY = center - top + logoHeight * 0.125f;

        ObjectAnimator transAnim = new ObjectAnimator();
        transAnim = ObjectAnimator.ofFloat(logoImage, "translationY", 0f, -logoPositionY);
        ObjectAnimator logoAnim1 = new ObjectAnimator();
        logoAnim1 = ObjectAnimator.ofFloat(logoImage, "scaleX", 1.0f, 0.75f);
        ObjectAnimator logoAnim2 = new ObjectAnimator();
        logoAnim2 = ObjectAnimator.ofFloat(logoImage, "scaleY", 1.0f, 0.75f);
        AnimatorSet logoSet = new AnimatorSet();
        logoSet.setDuration(1000);
        logoSet.play(transAnim).with(logoAnim1).with(logoAnim2);
        logoSet.start();
        // Chains the button animation to the end of the logo animation.
        logoSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                textSet.start();
            }
        });
    }

    @Override
    public void initListener() {
        super.initListener();
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void clearUserToken() {
        super.clearUserToken();
        SpUtils.putString("sp_user_token", "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register:
                goRegister();
                break;
            case R.id.tv_login:
                goLogin();
                break;
        }
    }

    private void goRegister() {
        // Each navigation logs its analytics event before starting the next screen.
        MobclickAgent.onEvent(context, "sy_1_66");
        Intent intent = new Intent(context, RegisterActivity.class);
        startActivity(intent);
    }

    private void goLogin() {
        MobclickAgent.onEvent(context, "sy_1_67");
        Intent intent = new Intent(context, LoginSelectActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - lastBackTime) > 2000) {
                ToastUtils.show(getResources().getString(R.string.exit_double_click));
                lastBackTime = System.currentTimeMillis();
            } else {
                MyApplication.getInstance().exitApp(true);
            }
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }
}

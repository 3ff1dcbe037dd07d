/*
 * Runs a four-page introduction pager that advances by itself every two seconds and keeps a row of
 * dots in step with the current page. On the last page it swaps the dots for a button that ends
 * the introduction. initData builds one ImageView per drawable, loaded by Glide with memory and
 * disk caching off, and hands them to the pager adapter. Auto-advance is a Runnable posted on a
 * DelayHandler and guarded by the autoPlaying flag: onStart and lifting a finger start it, while
 * onStop and touching down stop it. The button routes to a flush screen, the main exam screen or
 * login, and leaving needs two Back presses within two seconds.
 */
package com.lanvifen.scansheet.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.lanvifen.scansheet.MyApplication;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.activity.base.BaseActivity;
import com.lanvifen.scansheet.activity.exam.ExamMainActivity;
import com.lanvifen.scansheet.activity.login.LoginSelectActivity;
import com.lanvifen.scansheet.adapter.NavigatePageAdapter;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.DelayHandler;

import java.util.ArrayList;
import java.util.List;

public class NavigateActivity extends BaseActivity {

    private DelayHandler delayHandler = new DelayHandler();
    private NavigatePageAdapter pageAdapter;
    private ViewPager viewPager;
    private TextView experienceButton;
    private RadioGroup dotsGroup;
    private int[] imageResIds;
    private int[] radioIds;
    private List<ImageView> imageViews;
    private boolean autoPlaying;   //检测页面是否自动刷新,避免反复
    /**
     * Index of the page shown. Both the auto-advance task and onPageSelected write it, so a manual
     * swipe also moves the next auto step.
     */
    private int currentPage;
    /**
     * Time of the last Back press in ms; it starts at 0, so the first press always shows the hint.
     */
    private long lastBackTime;

    private final Runnable autoPlayTask = new Runnable() {
        public void run() {
            //这里做成轮播
            currentPage++;
            // Stops rather than wrapping. With four images, currentPage going from 3 to 4 fails
            // the size check, and stopAutoPlay clears the flag.
            if (StringUtils.isNotEmpty(imageViews) && currentPage < imageViews.size()) {
                viewPager.setCurrentItem(currentPage);
                // Reschedules itself, so one pending post drives each step.
                delayHandler.postDelayed(this, 2000);
            } else {
                stopAutoPlay();
            }
        }
    };

    @Override
    public void initData() {
        super.initData();
        viewPager = findViewById(R.id.view_pager_navigate);
        experienceButton = findViewById(R.id.image_experience);
        dotsGroup = findViewById(R.id.radio_group_dots);
        //按钮加入动画
        ButtonScaleUtils.setScaleOnTouch(experienceButton);
        // Must run before the adapter is created because it fills imageViews, which the adapter
        // receives.
        initData2();
        pageAdapter = new NavigatePageAdapter(imageViews);
        viewPager.setAdapter(pageAdapter);
    }

    private void initData2() {
        imageResIds = new int[]{
                R.drawable.navigate_image1,
                R.drawable.navigate_image2,
                R.drawable.navigate_image3,
                R.drawable.navigate_image4
        };
        // Parallel to imageResIds: entry i is the dot checked for page i, so both arrays must keep
        // the same length and order.
        radioIds = new int[]{
                R.id.radio_one,
                R.id.radio_two,
                R.id.radio_three,
                R.id.radio_four
        };
        imageViews = new ArrayList<>();
        for (int resId : imageResIds) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Caching is off in memory and on disk, so each image is decoded from its resource;
            // onDestroy also clears Glide's memory cache.
            Glide.with(activity).load(resId).apply(new RequestOptions().dontAnimate().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)).into(imageView);
            imageViews.add(imageView);
        }
    }

    @Override
    public void initListeners() {
        super.initListeners();
        experienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first-launch flag is written before routing, so it is saved whichever screen
                // comes next.
                SpUtils.putUserBoolean("sp_is_first_launch", false);
                jumpToNext();
            }
        });
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Pauses auto-advance while the finger is down so it does not compete with
                        // a manual swipe.
                        stopAutoPlay();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Restarts the two-second timer when the finger lifts; initBeforeCreate
                        // ignores the call if auto-advance is already running.
                        initBeforeCreate();
                        break;
                    }
                }
                // Returning false leaves the event to the ViewPager, so swiping still works.
                return false;
            }
        });
        //滑动到最后一张的时候,隐藏RadioButton,显示按钮
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                currentPage = position;
                // The last page is found from the imageResIds length. The else branch acts only
                // while the button is showing, so moving between earlier pages leaves visibility
                // alone.
                if (position == imageResIds.length - 1) {
                    experienceButton.clearAnimation();
                    experienceButton.setVisibility(View.VISIBLE);
                    dotsGroup.setVisibility(View.GONE);
                } else if (experienceButton.getVisibility() == View.VISIBLE) {
                    experienceButton.clearAnimation();
                    experienceButton.setVisibility(View.GONE);
                    dotsGroup.setVisibility(View.VISIBLE);
                }
                // position must stay below radioIds.length, which holds while the pager keeps the
                // same four images.
                dotsGroup.check(radioIds[position]);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void jumpToNext() {
        // A non-null mFlushResult string marks a launch that continues to FlushActivity, and every
        // extra of the incoming intent is forwarded there.
        boolean isFromFlush = getIntent().getStringExtra("mFlushResult") != null;
        if (isFromFlush) {
            Intent intent = new Intent(activity, FlushActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
        } else {
            // Otherwise the stored login flag chooses between the main exam screen and the login
            // selection screen.
            boolean isLogin = SpUtils.getBoolean2("sp_is_logined", false);
            if (isLogin) {
                startActivity(new Intent(activity, ExamMainActivity.class));
                finish();
            } else {
                startActivity(new Intent(activity, LoginSelectActivity.class));
                overridePendingTransition(0, 0);
            }
        }
        // Finishes in every branch, so the introduction does not stay on the back stack.
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes auto-advance each time the activity becomes visible; onStop pauses it.
        initBeforeCreate();
    }

    @Override
    protected void onStop() {
        stopAutoPlay();
        super.onStop();
    }

    public void initBeforeCreate() {
        if (autoPlaying) {    //如果处于自动播放状态,就不要再切换控制
            return;
        }
        autoPlaying = true;
        // Removing any pending task before posting keeps at most one auto-advance post queued at a
        // time.
        delayHandler.removeCallbacks(autoPlayTask);
        delayHandler.postDelayed(autoPlayTask, 2000);
    }

    public void stopAutoPlay() {
        // When autoPlaying is false no task can be pending, because only this method clears the
        // flag, and it removes the post first.
        if (autoPlaying) {
            delayHandler.removeCallbacks(autoPlayTask);
            autoPlaying = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Example: presses at 10000 ms and 11500 ms are 1500 ms apart, so the second one
            // exits. A press more than 2000 ms after the last only shows the hint again and resets
            // the time.
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                ToastUtils.showToast(getResources().getString(R.string.exit_double_click));
                lastBackTime = System.currentTimeMillis();
            } else {
                MyApplication.getInstance().setExitApp(true);
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes every pending post, including autoPlayTask, so no step runs after destruction.
        if (delayHandler != null) delayHandler.removeCallbacksAndMessages(null);
        Glide.get((Context) activity).clearMemory();
        super.onDestroy();
    }

    @Override
    public int getDefaultLayoutId() {
        return R.layout.activity_navigate;
    }
}

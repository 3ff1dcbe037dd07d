/*
 * Shows a two-tab screen: a MagicIndicator title strip above a pager holding a PdfListFragment and
 * a PdfPlanFragment. onCreate sets the layout and a dark status-bar font, then initView builds the
 * titles, the navigator adapter that turns each title into a clickable view with a line indicator,
 * and the fragment adapter. It finally binds indicator and pager so both follow one selected
 * position. Tab order is shared by the titles list, the fragments list and the index checks in the
 * click handler, so the three must stay aligned.
 */
package com.lanvifen.scansheet.activity.pdfshow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.fragment.adapter.MyFragmentAdapter;
import com.lanvifen.scansheet.fragment.pdf.PdfListFragment;
import com.lanvifen.scansheet.fragment.pdf.PdfPlanFragment;
import com.lanvifen.scansheet.view.NoScrollViewPager;
import com.gyf.immersionbar.ImmersionBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class PdfLIstActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backButton;
    private MagicIndicator magicIndicator;
    private NoScrollViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_list);
        ImmersionBar.with(this).statusBarDarkFont(true).init();
        initView();
    }

    private void initView() {
        backButton = findViewById(R.id.image_topbar_left);
        backButton.setOnClickListener(this);
        magicIndicator = findViewById(R.id.magic_indicator);
        viewPager = findViewById(R.id.vp_pdf_main);
        // titles must be filled before setNavigator runs below, because the navigator reads its
        // count and title views from this list through the adapter.
        titles = new ArrayList<>();

        titles.add("样报预览");
        titles.add("编辑计划");

        CommonNavigator commonNavigator = new CommonNavigator(this);
        // Adjust mode makes the titles share the indicator width evenly instead of laying out as a
        // scrolling row.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles == null ? 0 : titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                SimplePagerTitleView simplePagerTitleView = new SimplePagerTitleView(context);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.text_black_color_2));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.text_blue_color));
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.m17sp));
                simplePagerTitleView.setText(titles.get(index));
                //设置viewpager对应位置的点击
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Indexes 0 and 1 each log their own analytics event id before switching
                        // pages; a tab at index 2 or later would switch without logging.
                        if (index == 0) {
                            MobclickAgent.onEvent(PdfLIstActivity.this, "syls_2_147");
                        } else if (1 == index) {
                            MobclickAgent.onEvent(PdfLIstActivity.this, "syls_2_146");
                        }
                        // Selecting the page on the pager lets the ViewPagerHelper binding move
                        // the indicator line to match.
                        viewPager.setCurrentItem(index);
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setXOffset(getResources().getDimensionPixelSize(R.dimen.m24dp));
                // Exact mode draws the line at the fixed width set below, centred under the title,
                // rather than sizing it to the title text.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setRoundRadius(getResources().getDimensionPixelSize(R.dimen.m1sp));
                indicator.setLineHeight(getResources().getDimensionPixelSize(R.dimen.m2dp));
                indicator.setLineWidth(getResources().getDimensionPixelSize(R.dimen.m19dp));
                indicator.setColors(getResources().getColor(R.color.text_blue_color));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        fragments = new ArrayList<Fragment>();
        PdfListFragment pdfListFragment = new PdfListFragment();
        PdfPlanFragment pdfPlanFragment = new PdfPlanFragment();
        fragments.add(pdfListFragment);
        fragments.add(pdfPlanFragment);
        // Fragments are added in the same order as titles, so tab 0 shows the list fragment and
        // tab 1 the plan fragment.
        MyFragmentAdapter fragmentAdapter = new MyFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    /**
     * Assigned in initView, so both stay null until onCreate has run.
     */
    private List<String> titles;
    private ArrayList<Fragment> fragments;

    @Override
    public void onClick(View v) {
        // Only the back image is registered with this listener, so any other id does nothing.
        switch (v.getId()) {
            case R.id.image_topbar_left:
                finish();
                break;
        }
    }
}

/*
 * Shows a three-page scan guide in a ViewPager with page dots and a finish button, and cannot be
 * cancelled by back or outside touches. setupPager inflates one shared page layout three times,
 * fills each page with a title, text and picture, and serves those fixed views through an inline
 * adapter. A page-change listener shows the finish button only on the last page and highlights the
 * dot at the selected index. The finish button is the only control here that closes the dialog.
 */
package com.lanvifen.scansheet.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StyleRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.utils.ButtonScaleUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanGuideDialog extends Dialog {

    public ScanGuideDialog(Context context) {
        this(context, R.style.AppTheme_UpdateDialog);
    }

    public ScanGuideDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setupPager(context);
    }

    private void setupPager(Context context) {
        setContentView(R.layout.layout_dialog_scan_guide);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // All three pages use the same layout resource; separate inflations give separate view
        // instances, which the pager needs because one view cannot have two parents.
        final View view1 = View.inflate(context, R.layout.view_scan_guide_one, null);
        final View view2 = View.inflate(context, R.layout.view_scan_guide_one, null);
        final View view3 = View.inflate(context, R.layout.view_scan_guide_one, null);
        bindGuide(view1, "扫描提示 ①", "将答题卡放在水平桌面上，并保持平整", R.drawable.ic_scan_guide_one);
        bindGuide(view2, "扫描提示 ②", "避免直射光源，反光会降低准确率", R.drawable.ic_scan_guide_two);
        bindGuide(view3, "扫描提示 ③", "将白框对准答题卡，稳定手机，即可开始扫描", R.drawable.ic_scan_guide_three);

        // Pages are built once and reused: the adapter adds and removes these same instances
        // rather than inflating new ones.
        final List<View> views = new ArrayList<>(3);
        views.add(view1);
        views.add(view2);
        views.add(view3);

        // Dots are listed in page order, so index i of pointViews matches page i in
        // onPageSelected.
        final View pointOne = findViewById(R.id.view_scan_guide_point_one);
        final View pointTwo = findViewById(R.id.view_scan_guide_point_two);
        final View pointThree = findViewById(R.id.view_scan_guide_point_three);
        final List<View> pointViews = new ArrayList<>(3);
        pointViews.add(pointOne);
        pointViews.add(pointTwo);
        pointViews.add(pointThree);

        // Finish runs a plain dismiss; with cancel disabled, this tap is what ends the guide.
        final TextView finishButton = (TextView) findViewById(R.id.btn_scan_guide_finish);
        ButtonScaleUtils.setScaleOnTouch(finishButton);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ViewPager viewPager = (ViewPager) findViewById(R.id.vp_scan_guide);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Adds the prebuilt page to the pager and returns the view itself as the page key.
                View guide = views.get(position);
                container.addView(guide);
                return guide;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes a page that leaves the pager's kept range; the view stays in the list
                // and is added again when the user comes back.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // This identity test works because instantiateItem returns the view itself as the
                // key.
                return view == object;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The listener runs only on page changes, so the first page's look comes from the
                // layout. With three pages, only position 2 shows the finish button; other
                // positions hide it with GONE.
                if (position == views.size() - 1) {
                    finishButton.setVisibility(View.VISIBLE);
                } else {
                    finishButton.setVisibility(View.GONE);
                }
                // The selected dot gets full opacity and the rest 0.2, e.g. position 1 gives
                // alphas 0.2, 1, 0.2.
                for (int i = 0; i < pointViews.size(); i++) {
                    if (i == position) {
                        pointViews.get(i).setAlpha(1f);
                    } else {
                        pointViews.get(i).setAlpha(0.2f);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Looks the three children up inside the given page rather than the dialog, so each inflated
     * page gets its own title, text and image.
     */
    private void bindGuide(View view, String title, String content, int resId) {
        ((TextView) view.findViewById(R.id.tv_scan_guide_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_scan_guide_content)).setText(content);
        ((ImageView) view.findViewById(R.id.iv_scan_guide_picture)).setImageResource(resId);
    }
}

/*
 * Converts dp and sp to pixels and reads the screen size, all from the MyApplication instance's
 * resources and window manager.
 */
package com.lanvifen.scansheet.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanvifen.scansheet.MyApplication;

/**
 * Description : 屏幕参数
 *
 */

public class DisplayUtils {
    /**
     * dp转px
     *
     * @param dp
     * @return px
     */
    public static int dp2px(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: density 2.75 and 10 dp give
        // 27.5 + 0.5, so 28 px.
        return (int) (MyApplication.getInstance()
                .getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * 屏幕字体的缩放系数 方便转换
     *
     * @param sp
     * @return
     */
    public static int sp2px(float sp) {
        // scaledDensity includes the user's font-size setting, so the same sp can map to more
        // pixels than the same dp.
        return (int) (MyApplication.getInstance().getResources().getDisplayMetrics().scaledDensity
                * sp + 0.5f);
    }

    public static int getScreenWidth() {
        WindowManager wm1 = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaysMetrics1 = new DisplayMetrics();
        wm1.getDefaultDisplay().getMetrics(displaysMetrics1);
        // Width of the default display as reported in its metrics.
        return displaysMetrics1.widthPixels;
    }

    public static int getScreenHeight() {
        WindowManager wm2 = (WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaysMetrics2 = new DisplayMetrics();
        wm2.getDefaultDisplay().getMetrics(displaysMetrics2);
        return displaysMetrics2.heightPixels;
    }
}

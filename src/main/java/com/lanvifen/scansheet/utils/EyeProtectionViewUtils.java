/*
 * Shows or removes a full-screen tinted overlay window above other windows, as an eye-protection
 * filter. The window manager, layout parameters and one mask view are created once from the first
 * context passed in, then reused by every later call.
 */
package com.lanvifen.scansheet.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lanvifen.scansheet.R;
import com.lanvifen.util.AppLogger;

public class EyeProtectionViewUtils {

    private static View maskView;
    private static WindowManager windowManager;
    static WindowManager.LayoutParams layoutParams;
    private static boolean initialized;
    public static String currentActivityName;

    public static void init(Context context) {
        // Runs only once per process; later contexts do not replace the view or window manager,
        // and currentActivityName keeps the first caller's class name.
        if (!initialized) {
            currentActivityName = context.getClass().getSimpleName();
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            layoutParams = new WindowManager.LayoutParams();
            maskView = new View(context);
            maskView.setBackgroundResource(R.color.eye_protect_mask);
            initialized = true;
        }
    }

    public synchronized static void setEyeProtection(Context mContext, boolean isSetMask) {
        try {
            init(mContext);
            if (isSetMask) {
                if (shouldShowMask(mContext.getClass().getSimpleName())) {
                    // Overlay windows need TYPE_APPLICATION_OVERLAY from API 26; older versions
                    // use TYPE_PHONE.
                    if (Build.VERSION.SDK_INT < 26) {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    }
                    layoutParams.format = PixelFormat.RGBA_8888;
                    // Not focusable and not touchable, so key and touch input passes through to
                    // the windows beneath the mask.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    layoutParams.y = 0;
                    layoutParams.x = 0;
                    // Default LayoutParams use MATCH_PARENT width and height, so the mask covers
                    // the screen from the top-left corner. Adding a view that is already attached
                    // throws, and the catch below logs it.
                    windowManager.addView(maskView, layoutParams);
                }
            } else {
                // Removing a view that is not attached also throws and is logged.
                windowManager.removeView(maskView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error("EyeProtectionViewUtils", "setEyeProtection: " + e.toString());
        }
    }

    private static boolean shouldShowMask(String activityName) {
        // Returns true for every activity name.
        return true;
    }
}

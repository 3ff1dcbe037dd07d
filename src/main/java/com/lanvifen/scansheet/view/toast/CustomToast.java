/*
 * Shows a short toast in the centre of the screen, whose view is built in code as white text on a
 * rounded, semi-transparent black background. The static toast field keeps the last toast, so each
 * call cancels it before showing the next one.
 */
package com.lanvifen.scansheet.view.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 屏幕中间的深色圆角提示；新的提示会替换还在显示的旧提示。
 */
public class CustomToast {

    private static Toast toast;

    public static void show(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        // Padding and corner radius are given in dp and scaled by density, e.g. at density 3 the
        // padding is 48 px horizontally and 24 px vertically.
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);
        int pad = (int) (16 * density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(6 * density);
        view.setBackground(bg);
        toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}

/*
 * Draws zxing's viewfinder and then one centred line of white hint text below the scanning frame.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.journeyapps.barcodescanner.ViewfinderView;

/**
 * 扫码取景框：在 zxing 取景框下方显示一行提示文字。
 */
public class CustomFinderView extends ViewfinderView {

    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String hintText;

    public CustomFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hintPaint.setColor(Color.WHITE);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        // 14sp is converted to pixels with the display density, for example 42 px at density 3.
        hintPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        // Invalidating here makes a new hint appear on the next redraw.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (framingRect != null && !TextUtils.isEmpty(hintText)) {
            // The baseline sits two text sizes below the frame's bottom, for example 84 px at a 42
            // px text size. Nothing is drawn until the base class has a framingRect.
            canvas.drawText(hintText, getWidth() / 2f, framingRect.bottom + hintPaint.getTextSize() * 2, hintPaint);
        }
    }
}

/*
 * Draws a ring progress indicator: a full grey ring, then a blue arc from the top that spans
 * current / max of 360 degrees. Both setters only store the value and invalidate. onDraw
 * recomputes the ring from the current size on each draw.
 */
package com.lanvifen.scansheet.view.progressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 圆环进度：灰色底环上从顶部顺时针画出 mCurrentProgress / mMaxProgress 的弧。
 */
public class RoundProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int mMaxProgress = 100;
    private int mCurrentProgress;

    public RoundProgressView(Context context) {
        this(context, null);
    }

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
    }

    public void setmMaxProgress(int maxProgress) {
        this.mMaxProgress = maxProgress;
        invalidate();
    }

    public void setmCurrentProgress(int currentProgress) {
        this.mCurrentProgress = currentProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = paint.getStrokeWidth() / 2;
        // The ring fits the smaller side and is centred. Insetting by half the stroke keeps the
        // stroke inside the view. Example: a 200x100 view with a 9 px stroke gives size 100 and an
        // oval from (54.5, 4.5) to (145.5, 95.5).
        float size = Math.min(getWidth(), getHeight());
        oval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        paint.setColor(0xFFE5E5E5);
        canvas.drawArc(oval, 0, 360, false, paint);
        // A max of 0 or less draws only the grey ring, which avoids dividing by zero.
        if (mMaxProgress > 0) {
            // The ratio is clamped to 0..1, e.g. 30 of 120 gives 0.25 and a 90 degree arc. A
            // negative value draws no arc, and a value over max draws a full circle.
            float ratio = Math.max(0, Math.min(1, (float) mCurrentProgress / mMaxProgress));
            paint.setColor(0xFF3D7EFF);
            // -90 degrees is the top in Canvas angles, and a positive sweep runs clockwise.
            canvas.drawArc(oval, -90, 360 * ratio, false, paint);
        }
    }
}

/*
 * A vertical index bar that draws letters evenly over its height and maps a touch's y to a letter.
 * It reports each newly touched letter to the listener and mirrors it in an optional TextView,
 * then on release clears the highlight and hides that TextView. choose holds the highlighted index
 * and is shared by dispatchTouchEvent and onDraw; -1 means none.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 右侧字母索引条：字母从上到下等高排列，按下/滑动到哪个字母就回调哪个字母，
 * 并在 setTextView 给出的文字框中显示它，抬起时隐藏。
 */
public class LetterSortView extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    /**
     * The default is 27 entries, A to Z plus "#"; setLetters replaces them.
     */
    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView textView;
    private OnTouchingLetterChangedListener listener;

    public LetterSortView(Context context) {
        this(context, null);
    }

    public LetterSortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** 设置索引字母 */
    public void setLetters(String[] letters) {
        // A null array becomes empty, so drawing and hit tests then do nothing. The highlight is
        // reset because its index may not exist in the new array.
        this.letters = letters == null ? new String[0] : letters;
        choose = -1;
        invalidate();
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /** y 坐标所在的字母序号，超出范围为 -1 */
    int letterIndexAt(float y) {
        if (letters.length == 0 || getHeight() <= 0 || y < 0) {
            return -1;
        }
        // Each letter owns height / length pixels. With height 540 and 27 letters, y = 110 gives
        // 110 / 540 * 27 = 5.5, truncated to 5, which is "F".
        int index = (int) (y / getHeight() * letters.length);
        // A y at or below the bottom edge gives an index of length or more, and so -1. A negative
        // y was already handled above.
        return index < letters.length ? index : -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        float single = (float) getHeight() / letters.length;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < letters.length; i++) {
            // The chosen letter is drawn in the highlight colour and all others in gray.
            paint.setColor(i == choose ? 0xFF3D7EFF : Color.GRAY);
            // Each letter is centred in its slot. The baseline is the slot centre minus half of
            // ascent + descent, and that sum is negative for usual fonts, which moves the baseline
            // down. With a 20-pixel slot, letter 0's centre is at 10.
            float y = single * i + single / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(letters[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A release or cancel clears the highlight and hides the bubble, whatever letter was
        // touched.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (textView != null) {
                textView.setVisibility(View.INVISIBLE);
            }
            invalidate();
            // Returning true without calling super consumes every event here, so onTouchEvent and
            // click handling never run.
            return true;
        }
        int index = letterIndexAt(event.getY());
        // Only a change fires the listener, so dragging within one letter reports it once. Moving
        // outside the bar keeps the last letter chosen.
        if (index != -1 && index != choose) {
            choose = index;
            if (listener != null) {
                listener.onTouchingLetterChanged(letters[index]);
            }
            if (textView != null) {
                textView.setText(letters[index]);
                textView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        return true;
    }
}

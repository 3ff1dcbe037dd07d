// Stand-in for Android-PickerView's OptionsPickerView (obfuscated com.a.a.f.b as the app names it), not served: a bottom dialog with
// the custom top layout over up to three linked wheels; member map: a(List...) setPicker, a(int,int,int) setSelectOptions,
// d() show, f() dismiss, k() returnData (hands the chosen positions to the listener). Items show their toString().
package com.a.a.f;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.a.a.d.d;

import java.util.List;

public class b<T> {
    private final d mSelectListener;
    private final Dialog mDialog;
    private final Wheel[] mWheels = new Wheel[3];
    private List<T> mOptions1;
    private List<List<T>> mOptions2;
    private List<List<List<T>>> mOptions3;

    public b(Context context, d selectListener, int layoutRes, com.a.a.d.a_2 customListener, float textSizePx, int[] textXOffsets,
             float lineSpacing, int dividerColor, int centerColor, int outColor) {
        mSelectListener = selectListener;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        if (layoutRes != 0) {
            View custom = LayoutInflater.from(context).inflate(layoutRes, root, false);
            root.addView(custom);
            if (customListener != null) customListener.a(custom);
        }
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < 3; i++) {
            final int level = i;
            mWheels[i] = new Wheel(context, textSizePx, textXOffsets[i], lineSpacing, dividerColor, centerColor, outColor);
            mWheels[i].mOnChange = new Runnable() {
                @Override
                public void run() {
                    relink(level + 1);
                }
            };
            row.addView(mWheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(row);
        // The picker is always shown as a Dialog at the bottom of the screen; the library by
        // default attaches it to the activity's decor view and uses a dialog only when configured
        // as one.
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(root);
        mDialog.getWindow().setGravity(Gravity.BOTTOM);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void a(List<T> options1) {
        a(options1, null, null);
    }

    public void a(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        mOptions1 = options1;
        mOptions2 = options2;
        mOptions3 = options3;
        a(0, 0, 0);
    }

    public void a(int option1, int option2, int option3) {
        int[] options = {option1, option2, option3};
        mWheels[0].setItems(mOptions1);
        for (int i = 0; i < 3; i++) {
            if (i > 0) relinkOnly(i);
            mWheels[i].select(options[i]);
        }
    }

    /** Shows, on wheel {@code level}, the items that belong to the current choice of the wheels before it. */
    private void relinkOnly(int level) {
        int i1 = mWheels[0].current();
        List<T> items = null;
        if (level == 1 && mOptions2 != null && i1 >= 0 && i1 < mOptions2.size()) {
            items = mOptions2.get(i1);
        } else if (level == 2 && mOptions3 != null && i1 >= 0 && i1 < mOptions3.size() && mOptions3.get(i1) != null) {
            int i2 = mWheels[1].current();
            items = i2 >= 0 && i2 < mOptions3.get(i1).size() ? mOptions3.get(i1).get(i2) : null;
        }
        mWheels[level].setItems(items);
    }

    private void relink(int level) {
        for (int i = level; i < 3; i++) relinkOnly(i);
    }

    public void d() {
        mDialog.show();
    }

    public void f() {
        mDialog.dismiss();
    }

    public void k() {
        if (mSelectListener != null) {
            mSelectListener.a(mWheels[0].current(), mWheels[1].current(), mWheels[2].current(), null);
        }
    }

    /** One wheel: five rows, the middle one between the dividers is the chosen item; drag to turn, tap a row to pick it. */
    private static class Wheel extends View {
        private static final int ROWS = 5;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mRowHeight;
        private final int mXOffset, mDividerColor, mCenterColor, mOutColor;
        private List<?> mItems;
        private int mSelected;
        private float mDownY, mDrag;
        Runnable mOnChange;

        Wheel(Context context, float textSizePx, int xOffset, float lineSpacing, int dividerColor, int centerColor, int outColor) {
            super(context);
            mPaint.setTextSize(textSizePx);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mRowHeight = textSizePx * (1 + lineSpacing);
            mXOffset = xOffset;
            mDividerColor = dividerColor;
            mCenterColor = centerColor;
            mOutColor = outColor;
        }

        void setItems(List<?> items) {
            mItems = items;
            // Each new item list resets the wheel to its first item, so turning an earlier wheel
            // puts every later wheel back at the top; the library by default keeps their
            // positions, clamped to the new lists, unless its restore-item option is on.
            mSelected = 0;
            setVisibility(items == null || items.isEmpty() ? GONE : VISIBLE);
            invalidate();
        }

        int current() {
            return mItems == null || mItems.isEmpty() ? -1 : mSelected;
        }

        void select(int index) {
            if (mItems != null && !mItems.isEmpty()) mSelected = Math.max(0, Math.min(index, mItems.size() - 1));
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (mRowHeight * ROWS));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float centerY = getHeight() / 2f;
            mPaint.setColor(mDividerColor);
            canvas.drawLine(0, centerY - mRowHeight / 2, getWidth(), centerY - mRowHeight / 2, mPaint);
            canvas.drawLine(0, centerY + mRowHeight / 2, getWidth(), centerY + mRowHeight / 2, mPaint);
            if (mItems == null) return;
            for (int i = mSelected - ROWS / 2 - 1; i <= mSelected + ROWS / 2 + 1; i++) {
                if (i < 0 || i >= mItems.size()) continue;
                float y = centerY + (i - mSelected) * mRowHeight + mDrag;
                mPaint.setColor(Math.abs(y - centerY) < mRowHeight / 2 ? mCenterColor : mOutColor);
                // Every item is drawn with String.valueOf (its toString); the library's wheel
                // shows getPickerViewText() for items that implement its IPickerViewData.
                canvas.drawText(String.valueOf(mItems.get(i)), getWidth() / 2f + mXOffset,
                        y - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (mItems == null || mItems.isEmpty()) return false;
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownY = ev.getY();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    mDrag = ev.getY() - mDownY;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    int shift = Math.abs(ev.getY() - mDownY) < mRowHeight / 4
                            ? Math.round((ev.getY() - getHeight() / 2f) / mRowHeight) : Math.round(-mDrag / mRowHeight);
                    int before = mSelected;
                    mDrag = 0;
                    select(mSelected + shift);
                    if (mSelected != before && mOnChange != null) mOnChange.run();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mDrag = 0;
                    invalidate();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}

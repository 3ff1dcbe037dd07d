// Stand-in for Android-PickerView's OptionsPickerBuilder (obfuscated com.a.a.b.a_2 as the app names it), not served: collects the
// picker's settings, build() = a(); member map: a(int,CustomListener) layout, a(int) text size (sp), a(int,int,int) text x-offsets,
// a(float) line spacing, b divider colour, c centre text colour, d outer text colour.
package com.a.a.b;

import android.content.Context;
import android.util.TypedValue;

import com.a.a.d.d;
import com.a.a.f.b;

public class a_2 {
    private final Context mContext;
    private final d mSelectListener;
    private int mLayoutRes;
    private com.a.a.d.a_2 mCustomListener;
    private float mTextSizePx;
    private int[] mTextXOffsets = new int[3];
    private float mLineSpacing = 1.6f;
    private int mDividerColor = 0xFFD5D5D5, mCenterColor = 0xFF2A2A2A, mOutColor = 0xFFA8A8A8;

    public a_2(Context context, d listener) {
        mContext = context;
        mSelectListener = listener;
        a(18);
    }

    public a_2 a(int layoutRes, com.a.a.d.a_2 customListener) {
        mLayoutRes = layoutRes;
        mCustomListener = customListener;
        return this;
    }

    public a_2 a(int textSizeSp) {
        mTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, mContext.getResources().getDisplayMetrics());
        return this;
    }

    public a_2 a(int xOffset1, int xOffset2, int xOffset3) {
        mTextXOffsets = new int[]{xOffset1, xOffset2, xOffset3};
        return this;
    }

    public a_2 a(float lineSpacingMultiplier) {
        mLineSpacing = lineSpacingMultiplier;
        return this;
    }

    public a_2 b(int dividerColor) {
        mDividerColor = dividerColor;
        return this;
    }

    public a_2 c(int textColorCenter) {
        mCenterColor = textColorCenter;
        return this;
    }

    public a_2 d(int textColorOut) {
        mOutColor = textColorOut;
        return this;
    }

    public <T> b<T> a() {
        return new b<>(mContext, mSelectListener, mLayoutRes, mCustomListener, mTextSizePx, mTextXOffsets, mLineSpacing,
                mDividerColor, mCenterColor, mOutColor);
    }
}

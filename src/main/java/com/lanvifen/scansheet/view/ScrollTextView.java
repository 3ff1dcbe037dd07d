/*
 * A single-line TextView that scrolls overflowing text as a marquee without ever getting real
 * focus.
 */
package com.lanvifen.scansheet.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 单行跑马灯文字：始终视为获得焦点，过长的标题自动滚动。
 */
public class ScrollTextView extends TextView {

    public ScrollTextView(Context context) {
        this(context, null);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 repeats the marquee endlessly.
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        // A marquee only runs for focused or selected views, so always reporting focus keeps it
        // running.
        return true;
    }
}

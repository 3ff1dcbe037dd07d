/*
 * Builds a SpannableString in which every non-overlapping, case-sensitive occurrence of a keyword
 * gets a color span, plus a bold span in the bold variant. Both public methods share highlight.
 */
package com.lanvifen.scansheet.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * 文字中关键字高亮
 */
public class HighlightUtils {

    public static SpannableString highlightMatches(int color, String text, String keyword) {
        return highlight(color, text, keyword, false);
    }

    public static SpannableString highlightMatchesBold(int color, String text, String keyword) {
        return highlight(color, text, keyword, true);
    }

    private static SpannableString highlight(int color, String text, String keyword, boolean bold) {
        // A null text becomes an empty span, so callers never get null back.
        SpannableString span = new SpannableString(text == null ? "" : text);
        // Empty text or an empty keyword returns the unstyled span. An empty keyword would
        // otherwise match at the same index on every pass and never end the loop.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) return span;
        int start = text.indexOf(keyword);
        while (start >= 0) {
            int end = start + keyword.length();
            span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (bold) {
                span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Searching again from end skips overlaps. In "aaaa" with keyword "aa", spans cover
            // 0-2 and 2-4, not 1-3.
            start = text.indexOf(keyword, end);
        }
        return span;
    }
}

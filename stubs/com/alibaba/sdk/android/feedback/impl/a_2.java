// Stand-in for Alibaba feedback's FeedbackAPI (obfuscated com.alibaba.sdk.android.feedback.impl.a_2), not served: no feedback service to open.
package com.alibaba.sdk.android.feedback.impl;

public class a_2 {
    private static int backIcon;

    /** setBackIcon(int) */
    public static void a(int iconRes) {
        backIcon = iconRes;
    }

    /** openFeedbackActivity() */
    public static void a() {
    }
}

// Stand-in for Alibaba feedback's usage tracker (com.alibaba.sdk.android.feedback.util), not served: records nothing.
package com.alibaba.sdk.android.feedback.util;

import java.util.Map;

public class Tracker {

    public static void trackError(String name, String info) {
    }

    public static void trackEvent(String name, long duration, Map<String, String> args) {
    }
}

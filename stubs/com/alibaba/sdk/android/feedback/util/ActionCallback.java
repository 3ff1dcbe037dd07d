// Stand-in for Alibaba feedback (com.alibaba.sdk.android.feedback.util), not served: an action's outcome callback.
package com.alibaba.sdk.android.feedback.util;

public interface ActionCallback {
    void onStart(int code);

    void onError(int errorCode, String errorInfo);

    void onSuccess(Object... data);
}

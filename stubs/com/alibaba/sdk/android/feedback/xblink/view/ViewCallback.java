// Stand-in for Alibaba feedback xblink (com.alibaba.sdk.android.feedback.xblink.view), not served: a web view's callback type.
package com.alibaba.sdk.android.feedback.xblink.view;

public interface ViewCallback {
}

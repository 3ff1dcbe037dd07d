// Stand-in for the QQ open SDK (com.tencent.tauth): the share/sign-in result listener the app's TencentUiListener implements.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

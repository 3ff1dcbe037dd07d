// Stand-in for the QQ open SDK (com.tencent.tauth): a share/sign-in error.
package com.tencent.tauth;

public class UiError {
}

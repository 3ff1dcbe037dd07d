// Stand-in for the QQ open SDK (com.tencent.tauth), not served: QQ can't be reached, so no share/sign-in result comes back to hand on.
package com.tencent.tauth;

import android.content.Intent;

public class Tencent {

    /** Hands a QQ activity result to the listener; returns whether it was one. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return handleResultData(data, listener);
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }
}

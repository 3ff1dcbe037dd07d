// Stand-in for Tencent XG push (com.tencent.android.tpush): the clicked-notification result type.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}

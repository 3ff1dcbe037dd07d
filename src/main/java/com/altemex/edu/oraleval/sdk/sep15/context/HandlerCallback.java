/*
 * Callback that receives each Message delivered by a session-created Handler.
 */
package com.altemex.edu.oraleval.sdk.sep15.context;

import android.os.Message;

public interface HandlerCallback{
    public void onMessage(Message msg);
}

/*
 * Binds a Handler to a started HandlerThread's looper so handleMessage runs on that thread, and
 * keeps the thread so it can be quit or joined.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkerHandler extends Handler {
    private HandlerThread thread;

    public WorkerHandler(HandlerThread thread){
        super(thread.getLooper());
        this.thread = thread;
    }

    public HandlerThread getThread() {
        return thread;
    }
}

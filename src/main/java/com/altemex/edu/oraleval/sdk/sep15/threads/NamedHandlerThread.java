package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;
import android.os.Process;

public class NamedHandlerThread extends HandlerThread {
    /**
     * Runs at audio priority and starts itself before returning.
     */
    public NamedHandlerThread(String name){
        super(name, Process.THREAD_PRIORITY_AUDIO);
        start();
        // waits until the looper of the started thread is ready
        getLooper();
    }
}

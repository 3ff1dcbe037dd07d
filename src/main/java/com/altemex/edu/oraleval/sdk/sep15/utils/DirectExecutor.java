/*
 * Runs each task at once on the calling thread, so execute returns only after the task ends and
 * any exception it throws reaches the caller.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.context.AudioSession;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {
	private AudioSession session;
	public DirectExecutor(AudioSession session) {
		this.session = session;
	}
	@Override
	public void execute(Runnable r) {
		r.run();
	}
}

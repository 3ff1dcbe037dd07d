/*
 * Session contract built on IOralEvalSDK. It has start and release, accessors for the start
 * configuration, callback, Android context, app credentials, state, SDK name and user id, and
 * createHandler, which OfflineEval uses to receive its messages through a HandlerCallback.
 */
package com.altemex.edu.oraleval.sdk.sep15.context;

import android.content.Context;
import android.os.Handler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

public interface AudioSession extends IOralEvalSDK {
    public void start();
    public void release();
	public OralEvalSDKFactory.StartConfig getStartConfig();
	public IOralEvalSDK.ICallback getCallback();
	public Context getContext();
	public String getAppId();
	public String getSecret();
    public int getState();
    public Handler createHandler(String who, HandlerCallback cb);
	public String getSdkName();
	public String getUserId();
}

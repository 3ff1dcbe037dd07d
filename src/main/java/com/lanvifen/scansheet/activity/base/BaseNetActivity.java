/*
 * Base activity that sends POST requests through a shared HttpRequestSender and turns the JSON
 * replies into ResultListener callbacks. Each request method wraps the caller's listener in a new
 * ResultCallback and hands it to the sender. When asked, it also shows the shared loading dialog
 * on the main thread, and the callback dismisses that dialog on success or failure. Replies with
 * status 0 have their data field passed to onSuccess. Other statuses are first checked for intend
 * values that trigger LoginHelper actions before onFailure2 is called, and transport errors become
 * a user-facing network message. Scan uploads and createtest calls are timed from onStart and
 * reported as analytics events.
 */
package com.lanvifen.scansheet.activity.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvifen.scansheet.common.StabilityReporter;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.b.HttpRequestSender;
import com.lanvifen.scansheet.b.ResultListener;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.ProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNetActivity extends BaseActivity {
    /**
     * One dialog is shared by every request from this activity, and any callback's success or
     * failure dismisses it, even while another request is still running.
     */
    private ProgressDialog loadingDialog;
    /**
     * Created in onCreate or initData; the request methods use it without a null check, so they
     * must run only after one of those.
     */
    private HttpRequestSender netRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both onCreate and initData create the sender and dialog only when absent, so whichever
        // runs first builds them and the other keeps them.
        if (netRequest == null) {
            netRequest = new HttpRequestSender(this);
        }

        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(activity);
        }
    }

    @Override
    public void initData() {
        super.initData();

        if (netRequest == null) {
            netRequest = new HttpRequestSender(this);
        }

        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(activity);
        }
    }

    /**
     * Called from ResultCallback.onStart with the request URL, before startTime is recorded;
     * subclasses override it to react to each request start.
     */
    protected void onRequestStart(String url) {
        // do nothing, for sub class
    }

    /**
     * A fresh instance is created for each request, so its startTime, showToast and ignoreCode
     * belong to that request alone.
     */
    public class ResultCallback implements HttpRequestSender.RequestListener {

        private ResultListener listener;

        /**
         * When false, the server error_msg is not toasted for ordinary failures; the intend-driven
         * toasts and the network-failure toast still appear.
         */
        private boolean showToast = true;

        /**
         * Holds an intend value as a string whose error toast is suppressed; null or empty
         * suppresses nothing.
         */
        private String ignoreCode;

        /**
         * Set in onStart and used as the start time for both reportStatistics and
         * StabilityReporter durations.
         */
        private long startTime;

        public ResultCallback(ResultListener listener) {
            this.listener = listener;
        }

        public void setShowToast(boolean showToast) {
            this.showToast = showToast;
        }

        public void setIgnoreCode(String code) {
            ignoreCode = code;
        }

        @Override
        public void onStart(String url) {
            BaseNetActivity.this.onRequestStart(url);
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onSuccess(String url, String result, String requestTag) {
            LogUtils.log("BaseNetActivity:" + requestTag, " onSuccessResult===> " + result);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            try {
                JSONObject object = new JSONObject(result);
                // optInt yields 0 when status is absent or not numeric, so a reply without a
                // status is handled as success.
                int status = object.optInt("status");

                // data may be an object or an array: {"status":0,"data":[1,2]} passes "[1,2]" to
                // onSuccess, while a missing or scalar data passes an empty string.
                JSONObject objdata_json = object.optJSONObject("data");
                if (status == 0) {
                    String data = "";
                    if (objdata_json == null) {
                        JSONArray arr = object.optJSONArray("data");
                        if (arr != null) {
                            data = arr.toString();
                        }
                    } else {
                        data = objdata_json.toString();
                    }
                    if (listener != null) {
                        listener.onSuccess(data, requestTag);
                    }
                    // The analytics event is chosen by URL substring; a createtest reply
                    // containing "email" anywhere counts as exam creation, and any other
                    // createtest reply counts as adding a class.
                    if (url.contains("wr/scandtk")) {
                        // 成功上传试卷
                        reportStatistics(true, startTime, "上传", "stable_scan_upload", "uploadSuccess");
                    } else if (url.contains("createtest")) {
                        if (StringUtils.isNotEmpty(result) && result.contains("email")) {
                            // 创建考试成功
                            reportStatistics(true, startTime, "创建考试", "stable_create_exam", "createExamSuccess");
                        } else {
                            // 创建班级成功
                            reportStatistics(true, startTime, "添加班级", "stable_add_class", "addClassSuccess");
                        }
                    }
                } else {
                    String error_msg = null;
                    if (listener != null) {
                        int intend = 0;
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                // If data is not an object, optJSONObject returns null and the
                                // chained call throws; the catch below swallows this, so error_msg
                                // stays null and execution falls through to onFailure2 without a
                                // toast.
                                error_msg = new JSONObject(result).optJSONObject("data").optString("error_msg");
                                intend = new JSONObject(result).optJSONObject("data").optInt("intend", 0);
                                // These three intend values toast the message, run the matching
                                // LoginHelper call and return early, so the listener gets no
                                // onFailure2 and no statistics or stability report is sent.
                                if (intend == 10000) {
                                    ToastUtils.showToast(error_msg);
                                    LoginHelper.logoutSilently(activity);
                                    return;
                                } else if (intend == 120070) {
                                    ToastUtils.showToast(error_msg);
                                    LoginHelper.startRegister(activity);
                                    return;
                                } else if (intend == 120071) {
                                    ToastUtils.showToast(error_msg);
                                    LoginHelper.logout(activity);
                                    return;
                                } else if (TextUtils.isEmpty(ignoreCode) || !TextUtils.equals(ignoreCode,
                                        intend + "")) {
                                    // Reached for any other intend when ignoreCode is empty or
                                    // differs; e.g. ignoreCode "42" with intend 42 skips the
                                    // toast, while intend 43 still toasts if showToast is true.
                                    if (showToast)
                                        ToastUtils.showToast(error_msg);
                                }
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                        // error_msg is null here when the body was empty or its data held no
                        // object.
                        listener.onFailure2(result, requestTag, error_msg);
                    }

                    new JSONObject(result);
                    // Failure events carry error_msg as their detail, which String.format renders
                    // as "null" when nothing was parsed.
                    if (url.contains("wr/scandtk")) { // 上传试卷
                        reportStatistics(false, startTime, "上传", "stable_scan_upload", error_msg);
                    } else if (url.contains("createtest")) { // 创建考试
                        if (StringUtils.isNotEmpty(result) && result.contains("email")) {
                            reportStatistics(false, startTime, "创建考试", "stable_create_exam", error_msg);
                        } else { // 添加班级
                            reportStatistics(false, startTime, "添加班级", "stable_add_class", error_msg);
                        }
                    }

                    StabilityReporter.reportRequest(activity, true, url, startTime, "success", 200);
                }
            } catch (JSONException e) {
                // A body that is not a JSON object is handed unchanged to onSuccess, so listeners
                // must cope with raw text there.
                e.printStackTrace();
                if (listener != null) {
                    listener.onSuccess(result, requestTag);
                }
                StabilityReporter.reportRequest(activity, false, url, startTime, "jsonException", 200);
            }
        }

        @Override
        public void onFailure(String url, int errorNo, String errorMsg, String requestTag) {
            LogUtils.log("BaseNetActivity:" + requestTag, " onFailureMsg===> " + errorMsg);

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

            if (listener != null) {
                // Transport failures always toast, regardless of showToast, and pass the same
                // friendly message to onFailure2 as both result and error text.
                String message = getNetworkErrorMessage(activity, errorMsg);
                ToastUtils.showToast(message);
                listener.onFailure2(message, requestTag, message);
            }
            // errorNo is forwarded as the code here, whereas the JSON paths report 200.
            StabilityReporter.reportRequest(activity, false, url, startTime, errorMsg, errorNo);
        }
    }

    /**
     * Only updates the dialog text; showing it is left to the request methods with isShowDialog
     * set, and an empty message keeps the previous text.
     */
    protected void showLoading(String message) {
        if (loadingDialog != null && !TextUtils.isEmpty(message)) {
            loadingDialog.setMessage(message);
        }
    }

    /**
     * Returns the shared dialog, which is null until onCreate or initData has run.
     */
    protected ProgressDialog initBeforeCreate() {
        return loadingDialog;
    }

    /**
     * Sends through post rather than postWithAuth and shows no dialog; with a null listener
     * nothing is sent at all.
     */
    public void requestData(String url, String[] paramKeys, String[] paramValues, String requestTag,
                            ResultListener listener) {
        if (listener == null) {
            return;
        }
        final ResultCallback resultCallback = new ResultCallback(listener);
        netRequest.post(url, paramKeys, paramValues, requestTag, resultCallback);
    }

    public void postData(String url, String[] paramKeys, String[] paramValues, String requestTag,
                         ResultListener listener) {
        if (listener == null) {
            return;
        }
        final ResultCallback resultCallback = new ResultCallback(listener);
        netRequest.postWithAuth(url, paramKeys, paramValues, requestTag, resultCallback);
    }

    public void requestWithProgress(String url, String[] paramKeys, String[] paramValues,
                                    final ResultListener listener, boolean isShowDialog) {
        if (listener == null) {
            return;
        }
        final ResultCallback resultCallback = new ResultCallback(listener);
        // The URL doubles as the request tag handed back in callbacks.
        netRequest.postWithAuth(url, paramKeys, paramValues, url, resultCallback);

        if (isShowDialog) {
            // The request is queued before the dialog is shown; show goes through
            // ThreadUtils.runOnMainThread, and the callback's dismiss closes the dialog when the
            // reply or failure arrives.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
        }
    }

    public void postWithProgress(String url, String[] paramKeys, String[] paramValues, String requestTag,
                                 final ResultListener listener, boolean isShowDialog) {
        if (listener == null) {
            return;
        }
        final ResultCallback resultCallback = new ResultCallback(listener);
        netRequest.postWithAuth(url, paramKeys, paramValues, requestTag, resultCallback);
        if (isShowDialog) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
        }
    }

    public void postWithProgressAndError(String url, String[] paramKeys, String[] paramValues, String requestTag,
                                         final ResultListener listener, boolean isShowDialog, boolean showToast) {
        if (listener == null) {
            return;
        }
        final ResultCallback resultCallback = new ResultCallback(listener);
        // The flag is set before the request is posted, so it is already in place when any reply
        // arrives.
        resultCallback.setShowToast(showToast);
        netRequest.postWithAuth(url, paramKeys, paramValues, requestTag, resultCallback);
        if (isShowDialog) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
        }
    }

    /**
     * Combines both filters: the matching intend is never toasted, and with showToast false no
     * ordinary server error is toasted either.
     */
    public void postWithProgressAndCodeError(String url, String[] paramKeys, String[] paramValues, String requestTag,
                                             final ResultListener listener, boolean isShowDialog, boolean showToast,
                                             String ignoreCode) {
        if (listener == null) {
            return;
        }
        final ResultCallback resultCallback = new ResultCallback(listener);
        resultCallback.setIgnoreCode(ignoreCode);
        resultCallback.setShowToast(showToast);
        netRequest.postWithAuth(url, paramKeys, paramValues, requestTag, resultCallback);
        if (isShowDialog) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
        }
    }

    /**
     * Same as postWithProgressAndCodeError except that showToast keeps its default of true.
     */
    public void postWithProgressAndCode(String url, String[] paramKeys, String[] paramValues, String requestTag,
                                        final ResultListener listener, boolean isShowDialog, String ignoreCode) {
        if (listener == null) {
            return;
        }
        final ResultCallback resultCallback = new ResultCallback(listener);
        resultCallback.setIgnoreCode(ignoreCode);
        netRequest.postWithAuth(url, paramKeys, paramValues, requestTag, resultCallback);
        if (isShowDialog) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.show();
                }
            });
        }
    }

    /**
     * 检测当前网络是否可用
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null) && (networkInfo.isAvailable());
    }

    /**
     * Only server-side phrases change the text: with a network up, "502 Bad Gateway" gives the
     * unstable-server message, while null or other errors fall back to the same message used when
     * offline.
     */
    public static String getNetworkErrorMessage(Context context, String errorMsg) {
        if (!isNetworkAvailable(context)) {
            return "网络异常, 请检查网络";
        } else if (errorMsg != null && (errorMsg.contains("Bad Gateway") || errorMsg.contains("Internal Server Error")
                || errorMsg.contains("NoHttpResponseException") || errorMsg.contains("Service Unavailable"))) {
            return "服务器连接不稳定，请稍后再试";
        } else {
            return "网络异常, 请检查网络";
        }
    }

    private void reportStatistics(boolean isSuccess, long startTime, String operation, String eventId, String info) {
        // Elapsed milliseconds since onStart, narrowed to int and bucketed by
        // NetworkUtils2.getTimeRange.
        int totalTime = (int) (System.currentTimeMillis() - startTime);
        String timeRange = NetworkUtils2.getTimeRange(totalTime);
        HashMap<String, String> infoMap = new HashMap<>();
        infoMap.put("duration", timeRange);
        infoMap.put("network", NetworkUtils2.getNetworkType());
        if (isSuccess) {
            // nums and total_nums label counters by operation; e.g. a failed upload whose
            // error_msg is "timeout" records details as "上传失败_timeout".
            infoMap.put("nums", String.format("%s成功次数", operation));
            infoMap.put("details", String.format("%s成功", operation));
        } else {
            infoMap.put("nums", String.format("%s失败次数", operation));
            infoMap.put("details", String.format("%s失败_%s", operation, info));
        }
        infoMap.put("total_nums", String.format("%s总次数", operation));
        MobclickAgent.onEvent(activity, eventId, infoMap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}

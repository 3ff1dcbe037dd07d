/*
 * Sends form requests through the shared client and turns the server's JSON envelope into
 * ResultListener callbacks, with optional disk caching and analytics. post() builds a
 * ResponseHandler, may serve a cached copy first, then calls sendRequest, which adds the common
 * and caller parameters, completes the URL through ApiUrls and routes the library callbacks to the
 * handler. The handler reads status and data, acts on some intend codes by starting registration
 * or logging out, writes successful data to a DiskLruCache keyed by the MD5 of URL plus
 * parameters, and reports timing events. The singleton keeps the most recently passed Activity,
 * which the handlers and cache methods use as their Context.
 */
package com.lanvifen.scansheet.b;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.client.HttpRequest;
import com.lanvifen.scansheet.net.cache.DiskLruCache;
import com.lanvifen.scansheet.common.StabilityReporter;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.utils.AppInfoUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.NetworkUtils2;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;
import com.lanvifen.scansheet.utils.ToastUtils;
import com.lanvifen.scansheet.view.dialog.ProgressDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestManager {

    private static volatile HttpRequestManager instance;

    private com.lanvifen.libxutils.HttpUtils httpClient;

    /**
     * Read at response time, not at request time, so callbacks use whatever Activity was set by
     * the latest getInstance call.
     */
    private Activity activity;

    private HttpRequestManager(Activity activity) {
        httpClient = HttpClientProvider.getHttpClient(activity);
        this.activity = activity;
    }

    /**
     * Double-checked creation guarded by the volatile field; the client itself comes from
     * HttpClientProvider and is shared with HttpRequestSender.
     */
    public static HttpRequestManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (HttpRequestManager.class) {
                if (instance == null) {
                    instance = new HttpRequestManager(activity);
                }
            }
        }
        // Overwritten on every call, even when the instance already exists, so earlier in-flight
        // requests also switch to this Activity.
        instance.activity = activity;
        return instance;
    }

    /**
     * 发送post请求
     *
     * @param url 请求路径
     * @param keys 键名
     * @param values 键值
     * @param tag 标识符
     * @param resultListener 结果回调
     * @param loadingDialog 加载对话框，非必要参数
     * @param saveToCache 是否缓存数据
     * @param showErrorToast 是否显示错误提示
     */
    public void post(String url, String[] keys, String[] values, String tag,
        final ResultListener resultListener, ProgressDialog loadingDialog,
        boolean saveToCache, boolean showErrorToast) {

        // One handler per call; it carries the dialog, the cache settings and the start time for
        // that request only.
        ResponseHandler responseHandler = new ResponseHandler(resultListener, loadingDialog);
        responseHandler.setCacheEnabled(saveToCache);
        responseHandler.setShowErrorToast(showErrorToast);

        if (saveToCache) {
            // The cache key is the URL followed by every pair, each ending in '&'. For example,
            // url "wr/testlist" with keys {"a"} and values {"1"} gives "wr/testlist?a=1&". This
            // path requires non-null keys and values at least as long as keys.
            StringBuilder key = new StringBuilder();
            key.append(url + "?");
            for (int i = 0; i < keys.length; i++) {
                key.append(keys[i] + "=" + values[i] + "&");
            }

            responseHandler.setCacheKey(key.toString());
            responseHandler.setCacheTag(tag);

            // Runs before the request is sent, so a cached copy may reach onSuccess before the
            // fresh response; both arrive with the same tag.
            responseHandler.readFromCache();
        }

        // Type 1 makes sendRequest start from createParams, so the common os, version and login
        // fields are always sent.
        sendRequest(HttpRequest.HttpMethod.POST, url, keys, values, tag,
            responseHandler, 1, saveToCache);
    }

    private void sendRequest(HttpRequest.HttpMethod method, String url, String[] keys,
        String[] values, final String tag, HttpRequestSender.RequestListener listener, int type,
        boolean shouldCache) {
        // Null arrays count as length 0, so passing both as null sends only the common fields.
        // Unequal lengths throw before anything is sent.
        int keysLen = keys == null ? 0 : keys.length;
        int valuesLen = values == null ? 0 : values.length;
        if (keysLen != valuesLen) {
            throw new IllegalArgumentException("check your Params key or value length!");
        }
        com.lanvifen.libxutils.http.RequestParams params;
        if (type == 1) {
            params = createParams(method);
        } else {
            params = new com.lanvifen.libxutils.http.RequestParams();
        }
        // Methods other than POST and GET receive none of the caller's parameters.
        if (method == HttpRequest.HttpMethod.POST) {
            for (int i = 0; i < keysLen; i++) {
                params.addBodyParameter(keys[i], values[i]);
                LogUtils.log("NetWorkRequest",
                    "postParams===> " + keys[i] + " postValues===> " + values[i]);
            }
        } else if (method == HttpRequest.HttpMethod.GET) {
            for (int i = 0; i < keysLen; i++) {
                params.addQueryStringParameter(keys[i], values[i]);
                LogUtils.log("NetWorkRequest",
                    "getParams===> " + keys[i] + " getValues===> " + values[i]);
            }
        }
        // Any URL with "http" anywhere in it is taken as absolute. Otherwise "wr/testlist" becomes
        // getBaseUrl() + "wr/testlist", which for a teacher ends in /he/teacher/wr/testlist.
        if (!url.contains("http")) {
            url = String.format("%s%s", ApiUrls.getBaseUrl(), url);
        }
        // Done after the join so that relative paths are redirected to a configured origin too.
        url = ApiUrls.resolve(url);
        final HttpRequestSender.RequestListener finalListener = listener;
        this.httpClient
            .send(method, url, params, new com.lanvifen.libxutils.http.callback.RequestCallBack<String>() {
                @Override
                public void onSuccess(com.lanvifen.libxutils.http.ResponseInfo<String> responseInfo) {
                    if (finalListener != null) {
                        // The listener gets the callback's own getRequestUrl() rather than the
                        // local url, and ResponseHandler matches substrings such as wr/scandtk
                        // against it.
                        finalListener.onSuccess(getRequestUrl(), responseInfo.result, tag);
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    if (finalListener != null) {
                        // The exception code stands in for the HTTP status that StabilityReporter
                        // later receives.
                        finalListener.onFailure(getRequestUrl(), e.getExceptionCode(), s, tag);
                    }
                }

                @Override
                public void onStart() {
                    if (finalListener != null) {
                        finalListener.onStart(tag);
                    }
                }
            });
    }

    /**
     * Builds the fields every request sent through the type-1 path carries: os, the app version
     * name as driverCode, and v 2.5. uid and token are added only when a token is stored, so a
     * logged-out user sends just the first three. POST puts them in the body and GET in the query
     * string; any other method gets an empty parameter set.
     */
    public static com.lanvifen.libxutils.http.RequestParams createParams(HttpRequest.HttpMethod method) {
        com.lanvifen.libxutils.http.RequestParams params = new com.lanvifen.libxutils.http.RequestParams();
        if (method == HttpRequest.HttpMethod.POST) {
            params.addBodyParameter("os", "Android");
            params.addBodyParameter("driverCode", AppInfoUtils.getVersionName());
            params.addBodyParameter("v", "2.5");
            if (StringUtils.isNotEmpty(SpUtils.getString2("sp_user_token", ""))) {
                params.addBodyParameter("uid", SpUtils.getString2("sp_user_id", ""));
                params.addBodyParameter("token", SpUtils.getString2("sp_user_token", ""));
            }
            return params;
        } else if (method == HttpRequest.HttpMethod.GET) {
            params.addQueryStringParameter("os", "Android");
            params.addQueryStringParameter("driverCode", AppInfoUtils.getVersionName());
            params.addQueryStringParameter("v", "2.5");
            if (StringUtils.isNotEmpty(SpUtils.getString2("sp_user_token", ""))) {
                params.addQueryStringParameter("token", SpUtils.getString2("sp_user_token", ""));
                params.addQueryStringParameter("uid", SpUtils.getString2("sp_user_id", ""));
            }
        }
        return params;
    }

    //测试网络是否可用
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null) {
            // Only the active network is checked, and having no active network counts as
            // unavailable.
            return info.isAvailable();
        }
        return false;
    }

    /**
     * 直接抛给用户的错误信息,全部统一,在此方法中转换
     *
     * @param errorMessage 原始的错误信息
     * @return 转换后的错误信息
     */
    public static String getNetErrorMessage(Context mContext, String errorMessage) {
        // Returns the network text when the device is offline, or when the message contains none
        // of the four server-error phrases. Only an online device whose message contains, say,
        // "Service Unavailable" gets the server-unstable text. errorMessage must be non-null
        // whenever the device is online.
        return !isNetworkAvailable(mContext) || (!errorMessage.contains("Bad Gateway")
            && !errorMessage.contains("Internal Server Error") &&
            !errorMessage.contains("NoHttpResponseException") &&
            !errorMessage.contains("Service Unavailable")) ? "网络异常, 请检查网络" : "服务器连接不稳定，请稍后再试";
    }

    /**
     * Per-request listener that turns raw responses into ResultListener calls. post() sets the
     * cache key and tag before calling readFromCache().
     */
    public class ResponseHandler implements HttpRequestSender.RequestListener {

        private ResultListener callback;
        private ProgressDialog loadingDialog;

        /**
         * Applies only to error messages returned by the server; onFailure shows a toast
         * regardless.
         */
        private boolean showErrorToast = true;
        private boolean cacheEnabled = false;
        private long startTime;
        private String cacheKey;
        private String cacheTag;

        public ResponseHandler(ResultListener callback, ProgressDialog loadingDialog) {
            this.callback = callback;
            this.loadingDialog = loadingDialog;
        }

        public void setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
        }

        public void setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
        }

        public void setShowErrorToast(boolean showErrorToast) {
            this.showErrorToast = showErrorToast;
        }

        @Override
        public void onStart(String tag) {
            // This start time is the basis for the durations sent by reportEvent and
            // StabilityReporter.
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onSuccess(final String url, final String response, String tag) {
            // An empty body ends handling here: the dialog stays open and the callback gets
            // neither success nor failure.
            if (TextUtils.isEmpty(response)) {
                return;
            }
            LogUtils.log("BaseNetActivity:" + tag,
                " onSuccessResult===> " + response);

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                // optInt yields 0 when status is missing or not a number, so such a body takes the
                // success path.
                final int status = jsonObject.optInt("status");
                JSONObject obj =
                    jsonObject.optJSONObject("data"); //{} 为对象, [] 为数组
                if (0 == status) {
                    String success;
                    // data may be an object or an array; anything else, including no data at all,
                    // becomes an empty string. For example, {"status":0,"data":[1,2]} passes
                    // "[1,2]".
                    if (obj == null) {
                        JSONArray array = jsonObject.optJSONArray("data");
                        success = array == null ? "" : array.toString();
                    } else {
                        success = obj.toString();
                    }
                    if (callback != null) {
                        // The write runs in the background and stores the extracted data rather
                        // than the whole body, so readFromCache later delivers the same shape to
                        // onSuccess. Nothing is cached when the callback is null.
                        if (cacheEnabled) {
                            ThreadUtils
                                .runInBackground(new Runnable() {
                                    @Override
                                    public void run() {
                                        writeCache(cacheKey, success);
                                    }
                                });
                        }
                        callback.onSuccess(success, tag);
                    }
                    // Analytics are chosen by URL substring. A createtest response mentioning
                    // "email" counts as exam creation and any other as adding a class; other URLs
                    // report no event here.
                    if (url.contains("wr/scandtk")) {
                        reportEvent(true, startTime, "上传",
                            "stable_scan_upload", "uploadSuccess");
                    } else if (url.contains("createtest")) {
                        if (StringUtils.isNotEmpty(response) && response.contains("email")) {
                            reportEvent(true, startTime, "创建考试",
                                "stable_create_exam", "createExamSuccess");
                        } else {
                            reportEvent(true, startTime, "添加班级",
                                "stable_add_class", "addClassSuccess");
                        }
                    }
                } else {
                    // msg stays null when the body has no data object, because the
                    // NullPointerException from optJSONObject is swallowed by the catch below.
                    String msg = null;
                    if (callback != null) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                msg = json.optJSONObject("data").optString("error_msg");
                                final int intend = json.optJSONObject("data").optInt("intend", 0);
                                // These three intend values always show the message and return at
                                // once, so onFailure2, the showErrorToast setting and the failure
                                // analytics are all skipped. 10000 starts registration, 120070
                                // calls logoutSilently, and 120071 calls logout.
                                if (intend == 10000) {
                                    LoginHelper.startRegister(activity);
                                    ToastUtils.showToast(msg);
                                    return;
                                } else if (intend == 120070) {
                                    ToastUtils.showToast(msg);
                                    LoginHelper.logoutSilently(activity);
                                    return;
                                } else if (intend == 120071) {
                                    ToastUtils.showToast(msg);
                                    LoginHelper.logout(activity);
                                    return;
                                }
                                if (showErrorToast) {
                                    ToastUtils.showToast(msg);
                                }
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                        // The first argument is the raw body and the last is the extracted
                        // error_msg, which may be null.
                        callback.onFailure2(response, tag, msg);
                    }
                    new JSONObject(response);
                    if (url.contains("wr/scandtk")) {
                        reportEvent(false, startTime, "上传",
                            "stable_scan_upload", msg);
                    } else if (url.contains("createtest")) {
                        if (StringUtils.isNotEmpty(response) && response.contains("email")) {
                            reportEvent(false, startTime, "创建考试",
                                "stable_create_exam", msg);
                        } else {
                            reportEvent(false, startTime, "添加班级",
                                "stable_add_class", msg);
                        }
                    }
                    // Server-side failure statuses are still reported to StabilityReporter with
                    // the flag true and code 200.
                    StabilityReporter
                        .reportRequest(activity, true, url, startTime, "success",
                            200);
                }
            } catch (JSONException e) {
                // A body that is not a JSON object is handed unchanged to onSuccess, and the
                // reporter records "jsonException".
                e.printStackTrace();
                if (callback != null) {
                    callback.onSuccess(response, tag);
                }
                StabilityReporter
                    .reportRequest(activity, false, url, startTime, "jsonException",
                        200);
            }
        }

        @Override
        public void onFailure(String url, final int httpCode, String errorMsg, String tag) {
            LogUtils.log("BaseNetActivity:" + tag,
                " onFailureMsg===> " + errorMsg);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (callback != null) {
                String netErrorMessage = getNetErrorMessage(activity, errorMsg);
                ToastUtils.showToast(netErrorMessage);
                callback.onFailure2(netErrorMessage, tag, netErrorMessage);
            }
            StabilityReporter
                .reportRequest(activity, false, url, startTime, errorMsg, httpCode);
        }

        /**
         * Does nothing unless caching is enabled and a callback exists. The disk read happens off
         * the main thread, and a hit is delivered on the main thread after the dialog is
         * dismissed; a miss or an empty entry delivers nothing.
         */
        public void readFromCache() {
            if (cacheEnabled && callback != null) {
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        final String response = readCache(cacheKey);
                        if (!TextUtils.isEmpty(response)) {
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    callback.onSuccess(response, cacheTag);
                                }
                            });
                        }
                    }
                });
            }
        }

        public void setCacheTag(String cacheTag) {
            this.cacheTag = cacheTag;
        }
    }

    /**
     * Sends a Umeng event with a duration bucket, the network type and counter labels built from
     * eventName. On failure, details appends the result, so a null msg gives "上传失败_null".
     */
    private void reportEvent(boolean isSuccess, long startTime, String eventName,
        String eventId, String result) {
        // Elapsed milliseconds since the handler's onStart time.
        int responseTime = (int) (System.currentTimeMillis() - startTime);
        String duration = NetworkUtils2.getTimeRange(responseTime);

        HashMap<String, String> params = new HashMap<>();
        params.put("duration", duration);
        params.put("network", NetworkUtils2.getNetworkType());
        if (isSuccess) {
            params.put("nums", String.format("%s成功次数", eventName));
            params.put("details", String.format("%s成功", eventName));
        } else {
            params.put("nums", String.format("%s失败次数", eventName));
            params
                .put("details", String.format("%s失败_%s", eventName, result));
        }
        params.put("total_nums", String.format("%s总次数", eventName));
        MobclickAgent.onEvent(activity, eventId, params);
    }

    /**
     * Returns the installed versionCode, or 1 if the package lookup fails; the cache methods pass
     * it to DiskLruCache.open as the app version.
     */
    public int getVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Uses the external cache directory when external storage is mounted or not removable and that
     * directory exists; otherwise it uses the internal cache directory. The cache methods always
     * pass "shuangyu" as the subdirectory name.
     */
    public File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
            !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null) {
                cachePath = context.getExternalCacheDir().getPath();
            } else {
                cachePath = context.getCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Turns the cache key into a 32-character lowercase hex file name. If MD5 is unavailable it
     * falls back to the decimal String.hashCode, which may be negative.
     */
    public String md5(String key) {
        String cacheKey;
        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = toHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking maps each signed byte to 0–255 before formatting: byte -1 gives "ff", and
            // byte 10 gives "a", which is padded to "0a".
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Opens the cache fresh on each call, with a 10 MB limit and one value per entry. Returns the
     * stored text, or an empty string on a miss or IOException, which readFromCache treats as no
     * cache.
     */
    private String readCache(String key) {
        try {
            File cacheDir = getDiskCacheDir(activity, "shuangyu");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            DiskLruCache mDiskLruCache =
                DiskLruCache.open(cacheDir, getVersionCode(activity), 1, 1024 * 1024 * 10);
            final DiskLruCache.Snapshot snapshot;
            snapshot = mDiskLruCache.get(md5(key));
            if (snapshot != null) {
                try {
                    long length = snapshot.getLength(0);
                    InputStream inputStream = snapshot.getInputStream(0);
                    // The whole entry is read into one buffer sized from its recorded length and
                    // decoded as UTF-8.
                    byte[] bytes = new byte[(int) length];
                    inputStream.read(bytes);
                    return new String(bytes, "UTF-8");
                } finally {
                    snapshot.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Empty keys and empty data are skipped, so an empty success payload is never cached.
     */
    private void writeCache(String key, String response) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            File cacheDir = getDiskCacheDir(activity, "shuangyu");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            DiskLruCache mDiskLruCache =
                DiskLruCache.open(cacheDir, getVersionCode(activity), 1, 1024 * 1024 * 10);
            DiskLruCache.Editor editor = mDiskLruCache.edit(md5(key));
            OutputStream out = null;
            try {
                out = editor.newOutputStream(0);
                out.write(response.getBytes());
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                editor.abort();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                        // Commit follows close, which publishes the entry so later readCache calls
                        // under the same MD5 name find it.
                        editor.commit();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the same cache directory and removes the stored responses via DiskLruCache.delete();
     * any exception is printed and ignored.
     */
    public void clearCache() {
        try {
            File cacheDir = getDiskCacheDir(activity, "shuangyu");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            DiskLruCache mDiskLruCache =
                DiskLruCache.open(cacheDir, getVersionCode(activity), 1, 1024 * 1024 * 10);
            mDiskLruCache.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

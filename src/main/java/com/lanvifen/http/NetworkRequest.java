/*
 * Wraps the asynchronous HttpUtils client for form GET and POST requests, raw-body POSTs, file
 * downloads and uploads delegated to OssUploader. Each request gets its client from
 * HttpClientFactory and adapts the library's RequestCallBack to one of the nested callback
 * interfaces. It reports elapsed milliseconds, measured from just before the client is fetched.
 * Downloads are tracked per URL in a map, so a URL being fetched is not started again until its
 * success or failure callback removes it.
 */
package com.lanvifen.http;

import android.content.Context;

import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.HttpHandler;
import com.lanvifen.libxutils.http.client.HttpRequest;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;

/**
 * Network request wrapper, supports GET, POST, Body and file download
 */
public class NetworkRequest {
    /**
     * The application context, which outlives the caller's activity; stays null when constructed
     * with a null context.
     */
    private Context context;
    private String certName;
    /**
     * Passed to every send call made by doRequest.
     */
    private boolean cacheEnabled;
    /**
     * Keyed by the exact URL string, and holds only downloads that have not yet reported success
     * or failure.
     */
    private HashMap<String, DownloadInfoEntity> downloadTasks;

    public NetworkRequest(Context ctx, String certName, boolean cache) {
        if (ctx != null) {
            this.context = ctx.getApplicationContext();
        }
        this.certName = certName;
        this.cacheEnabled = cache;
        this.downloadTasks = new HashMap<>();
    }

    /**
     * Parameters are sent in the query string.
     */
    public void get(String url, boolean useSsl, Map<String, String> params, int tag, final ResponseCallback callback) {
        doRequest(HttpRequest.HttpMethod.GET, url, useSsl, params, null, tag, callback);
    }

    /**
     * Parameters are sent as form body parameters.
     */
    public void post(String url, boolean useSsl, Map<String, String> params, int tag, final ResponseCallback callback) {
        doRequest(HttpRequest.HttpMethod.POST, url, useSsl, params, null, tag, callback);
    }

    /**
     * Sends params as body parameters and, when body is non-null, also sets body as a UTF-8 string
     * entity.
     */
    public void postBody(String url, boolean useSsl, Map<String, String> params, String body, int tag, final ResponseCallback callback) {
        doRequest(HttpRequest.HttpMethod.POST, url, useSsl, params, body, tag, callback);
    }

    /**
     * Returns null without starting anything when a download of the same URL is still tracked.
     */
    public HttpHandler<File> download(final String url, final String targetFile, boolean useSsl, final DownloadCallback callback, int retryCount) {
        final long startTime = System.currentTimeMillis();
        // Data is written to a sibling ".tmp" file and only reaches targetFile through the rename
        // after success.
        final String tmpFile = targetFile + ".tmp";

        if (downloadTasks.containsKey(url)) {
            return null;
        } else {
            com.lanvifen.libxutils.HttpUtils httpUtils = HttpClientFactory.getHttpUtils(context, useSsl, certName);
            // Set on the shared instance from HttpClientFactory, not on a per-download copy.
            httpUtils.configRequestRetryCount(retryCount);
            HttpHandler<File> handler = httpUtils.download(url, tmpFile, true, false,
                new com.lanvifen.libxutils.http.callback.RequestCallBack<File>() {
                    @Override
                    public void onStart() {
                        if (callback != null) {
                            callback.onStart();
                        }
                    }
                    @Override
                    public void onLoading(long total, long done, boolean isUploading) {
                        if (callback != null) {
                            // Reported as a percentage: 512 of 2048 bytes gives 25.0; because the
                            // division is in float, a zero total gives infinity or NaN rather than
                            // an exception.
                            callback.onLoading(1.0f * done * 100 / total);
                        }
                    }
                    @Override
                    public void onSuccess(com.lanvifen.libxutils.http.ResponseInfo<File> responseInfo) {
                        FileUtils.renameFile(tmpFile, targetFile);
                        // Removing the entry lets the same URL be downloaded again.
                        downloadTasks.remove(url);
                        if (callback != null) {
                            callback.onSuccess(responseInfo, targetFile, System.currentTimeMillis() - startTime);
                        }
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        downloadTasks.remove(url);
                        if (callback != null) {
                            callback.onFailure(error, msg, System.currentTimeMillis() - startTime);
                        }
                    }
                });
            // Registered only after download returns, with the temporary path as fileName.
            downloadTasks.put(url, new DownloadInfoEntity(url, tmpFile, handler));
            return handler;
        }
    }

    /**
     * Builds a new uploader on each call, with this request's context and certificate name; all
     * progress and results go to callback.
     */
    public void requestOss(String url, boolean useSsl, Map<String, String> params, String body, int tag, int retryCount, final OssCallback callback) {
        OssUploader uploader = new OssUploader(context, certName, useSsl, callback);
        uploader.upload(url, useSsl, params, body, tag, retryCount);
    }

    /**
     * params is final because both callbacks pass the same map on to NetworkCallbackWithParams
     * listeners.
     */
    private void doRequest(HttpRequest.HttpMethod method, String url, boolean useSsl, final Map<String, String> params, String body, int tag, final ResponseCallback callback) {
        com.lanvifen.libxutils.http.RequestParams reqParams = new com.lanvifen.libxutils.http.RequestParams();

        if (params != null) {
            // Only POST and GET use params; for any other method they are dropped.
            if (method == HttpRequest.HttpMethod.POST) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    reqParams.addBodyParameter(entry.getKey(), entry.getValue());
                }
            } else if (method == HttpRequest.HttpMethod.GET) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    reqParams.addQueryStringParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        if (body != null) {
            try {
                // Every Java platform must support UTF-8, so the ignored exception is not expected
                // here.
                StringEntity entity = new StringEntity(body, "UTF-8");
                reqParams.setBodyEntity(entity);
            } catch (UnsupportedEncodingException e) {
                // ignore
            }
        }
        // Taken before the client lookup, so durations include it, and for SSL that lookup reloads
        // the certificate.
        final long startTime = System.currentTimeMillis();
        com.lanvifen.libxutils.HttpUtils httpUtils = HttpClientFactory.getHttpUtils(context, useSsl, certName);
        httpUtils.send(method, url, reqParams, cacheEnabled,
            new com.lanvifen.libxutils.http.callback.RequestCallBack<String>() {
                @Override
                public void onSuccess(com.lanvifen.libxutils.http.ResponseInfo<String> responseInfo) {
                    if (callback != null) {
                        // A NetworkCallbackWithParams gets only the WithParams variant, never the
                        // plain onSuccess.
                        if (callback instanceof NetworkCallbackWithParams) {
                            ((NetworkCallbackWithParams) callback).onSuccessWithParams(
                                this.getRequestUrl(), responseInfo.result, tag, System.currentTimeMillis() - startTime, params);
                        } else {
                            callback.onSuccess(this.getRequestUrl(), responseInfo.result, tag, System.currentTimeMillis() - startTime);
                        }
                    }
                }
                @Override
                public void onFailure(HttpException error, String msg) {
                    if (callback != null) {
                        if (callback instanceof NetworkCallbackWithParams) {
                            ((NetworkCallbackWithParams) callback).onFailureWithParams(
                                error, this.getRequestUrl(), msg, tag, System.currentTimeMillis() - startTime, params);
                        } else {
                            callback.onFailure(error, this.getRequestUrl(), msg, tag, System.currentTimeMillis() - startTime);
                        }
                    }
                }
                @Override
                public void onStart() {
                    if (callback != null) {
                        callback.onStart(tag);
                    }
                }
            });
    }

    /**
     * Callback for get, post and postBody; tag is the caller's value handed back unchanged, and
     * duration is in milliseconds.
     */
    public interface ResponseCallback {
        void onStart(int tag);
        void onSuccess(String url, String result, int tag, long duration);
        void onFailure(HttpException error, String url, String msg, int tag, long duration);
    }

    /**
     * Callback for download; onLoading receives the bytes done as a percentage of the total.
     */
    public interface DownloadCallback {
        void onStart();
        void onSuccess(com.lanvifen.libxutils.http.ResponseInfo<File> responseInfo, String targetFile, long duration);
        void onFailure(HttpException error, String msg, long duration);
        void onLoading(float progress);
    }

    /**
     * Callback that requestOss hands to OssUploader.
     */
    public interface OssCallback {
        void onStart(int tag);
        void onSuccess(String url, String result, int tag, long duration);
        void onLoading(float loaded, int tag);
        void onOssOrder(String order, int tag);
        void onFailure(HttpException error, String url, String msg, int tag, long duration);
    }

    /**
     * Record of a download still in progress, kept in downloadTasks.
     */
    private static class DownloadInfoEntity implements Serializable {
        public String url;
        /**
         * Holds the temporary ".tmp" path, not the final target.
         */
        public String fileName;
        public HttpHandler<File> handler;

        public DownloadInfoEntity(String url, String fileName, HttpHandler<File> handler) {
            this.url = url;
            this.fileName = fileName;
            this.handler = handler;
        }

        /**
         * Compares URLs ignoring case; downloadTasks looks entries up by the raw URL string, so
         * this method plays no part there.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof DownloadInfoEntity))
                return false;
            DownloadInfoEntity other = (DownloadInfoEntity) o;
            return this.url.equalsIgnoreCase(other.url);
        }
    }
}

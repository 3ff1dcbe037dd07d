/*
 * Sends form requests through the shared client without parsing responses: callers receive the raw
 * body, URL and tag through RequestListener. post() sends only the caller's parameters, while
 * postWithAuth() first adds the common os, version and login fields from createParams. In both
 * cases sendRequest checks that keys and values have equal lengths, joins relative paths to
 * ApiUrls.getBaseUrl(), and passes the result through ApiUrls.resolve() before sending.
 */
package com.lanvifen.scansheet.b;

import android.content.Context;

import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.client.HttpRequest;
import com.lanvifen.scansheet.utils.AppInfoUtils;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;

public class HttpRequestSender {

    private com.lanvifen.libxutils.HttpUtils httpClient;
    private Context context;

    public HttpRequestSender(Context context) {
        httpClient = HttpClientProvider.getHttpClient(context);
        this.context = context;
    }

    /**
     * 发送post请求
     *
     * @param url 请求路径
     * @param keys 键名
     * @param values 键值
     * @param tag 标识符
     * @param listener 结果回调
     */
    public void post(String url, String[] keys, String[] values, String tag,
        RequestListener listener) {
        // Type 2 starts from an empty parameter set, so no uid or token is sent even when logged
        // in.
        sendRequest(HttpRequest.HttpMethod.POST, url, keys, values, tag, listener, 2);
    }

    /**
     * 发送post请求
     * 带 登录uid&token 信息
     *
     * @param url 请求路径
     * @param keys 键名
     * @param values 键值
     * @param tag 标识符
     * @param listener 结果回调
     */
    public void postWithAuth(String url, String[] keys, String[] values, String tag,
        RequestListener listener) {
        // Type 1 puts os, driverCode, v and, when a token is stored, uid and token ahead of the
        // caller's fields.
        sendRequest(HttpRequest.HttpMethod.POST, url, keys, values, tag, listener, 1);
    }

    private void sendRequest(HttpRequest.HttpMethod method, String url, String[] keys,
        String[] values, final String tag, RequestListener listener, int type) {
        // Null arrays count as length 0; unequal lengths throw IllegalArgumentException before any
        // request is made.
        int keysLen = keys == null ? 0 : keys.length;
        int valuesLen = values == null ? 0 : values.length;
        if(keysLen != valuesLen) {
            throw new IllegalArgumentException("check your Params key or value length!");
        }
        com.lanvifen.libxutils.http.RequestParams params;
        if (type == 1) {
            params = createParams(method);
        } else {
            params = new com.lanvifen.libxutils.http.RequestParams();
        }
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
        // Taken as absolute if "http" appears anywhere in the string. For example, "crm/classlist"
        // becomes the teacher or student base plus that path.
        if (!url.contains("http")) {
            url = String.format("%s%s", ApiUrls.getBaseUrl(), url);
        }
        url = ApiUrls.resolve(url);
        final RequestListener finalListener = listener;
        this.httpClient
            .send(method, url, params, new com.lanvifen.libxutils.http.callback.RequestCallBack<String>() {
                @Override
                public void onSuccess(com.lanvifen.libxutils.http.ResponseInfo<String> responseInfo) {
                    if (finalListener != null) {
                        // Passes the callback's getRequestUrl() and the raw body on; nothing here
                        // checks status or touches dialogs.
                        finalListener.onSuccess(getRequestUrl(), responseInfo.result, tag);
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    if (finalListener != null) {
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
     * Same fields as HttpRequestManager.createParams: uid and token only when a token is stored,
     * in the body for POST and in the query for GET.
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

    /**
     * Low-level listener: onStart is called when the library starts the request, and onFailure's
     * httpCode is HttpException.getExceptionCode().
     */
    public interface RequestListener {
        void onStart(String tag);

        void onSuccess(String url, String response, String tag);

        void onFailure(String url, int httpCode, String errorMsg, String tag);
    }
}

/*
 * Sends one HTTP request per handleRequest call through the libxutils HttpUtils client. The
 * CommonData parameters, uid, token and the request's own data are merged into one map and sent as
 * query parameters for GET or as body parameters otherwise, to the URL given by ApiUrls.resolve.
 * The reply goes to ProxyCallBack: onExpired for a login-expired reply, onSuccess with the raw
 * body otherwise, onFailed for local or transport errors.
 */
package com.lanvifen.ekwplugins.http;

import android.content.Context;
import android.text.TextUtils;

import com.lanvifen.ekwplugins.config.Constants;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.libxutils.HttpUtils;
import com.lanvifen.libxutils.exception.HttpException;
import com.lanvifen.libxutils.http.RequestParams;
import com.lanvifen.libxutils.http.ResponseInfo;
import com.lanvifen.libxutils.http.callback.RequestCallBack;
import com.lanvifen.libxutils.http.client.HttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 代 h5 发 HTTP 请求: 带上公共参数(uid、token、httpParams), 结果经 ProxyCallBack 返回
 */
public class EkwProxyUtils {
    private EkwJsBridge.CommonData mCommData;
    private ProxyCallBack mCallBack;

    public EkwProxyUtils(Context ctx, EkwJsBridge.CommonData commData, ProxyCallBack callBack) {
        mCommData = commData;
        mCallBack = callBack;
    }

    public void handleRequest(EkwProxyRequest request) {
        // Checked before any network work, so a missing url reports LOCAL_COMMON_CODE
        // synchronously.
        if (request == null || TextUtils.isEmpty(request.url)) {
            mCallBack.onFailed(Constants.LOCAL_COMMON_CODE, "url is empty");
            return;
        }
        // Any method other than GET, in any case, including null, is sent as POST.
        boolean get = "GET".equalsIgnoreCase(request.method);
        // Later puts override earlier ones: if httpParams, the uid and data all set uid, the value
        // from data is sent.
        Map<String, String> all = new LinkedHashMap<>();
        if (mCommData != null) {
            if (mCommData.httpParams != null) {
                all.putAll(mCommData.httpParams);
            }
            if (!TextUtils.isEmpty(mCommData.uid)) {
                all.put("uid", mCommData.uid);
            }
            if (!TextUtils.isEmpty(mCommData.token)) {
                all.put("token", mCommData.token);
            }
        }
        if (request.data != null) {
            all.putAll(request.data);
        }
        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (get) {
                params.addQueryStringParameter(e.getKey(), e.getValue());
            } else {
                params.addBodyParameter(e.getKey(), e.getValue());
            }
        }
        new HttpUtils().send(get ? HttpRequest.HttpMethod.GET : HttpRequest.HttpMethod.POST, com.lanvifen.scansheet.b.ApiUrls.resolve(request.url), params,
                false, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String body = responseInfo.result;
                        try {
                            JSONObject json = new JSONObject(body);
                            JSONObject data = json.optJSONObject("data");
                            // Only status 1 with data.intend equal to LOGIN_EXPIRED counts as
                            // expiry, and then onSuccess is skipped.
                            if (json.optInt("status") == 1 && data != null
                                    && data.optInt("intend") == Constants.LOGIN_EXPIRED) {
                                mCallBack.onExpired(Constants.LOGIN_EXPIRED, data.optString("error_msg"));
                                return;
                            }
                        } catch (Exception ignored) {
                            // 不是 JSON, 原样返回
                        }
                        mCallBack.onSuccess(body);
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A null message is passed on as an empty string.
                        mCallBack.onFailed(error.getExceptionCode(), msg == null ? "" : msg);
                    }
                });
    }

    public interface ProxyCallBack {
        void onSuccess(String success);

        void onFailed(int code, String failed);

        void onExpired(int code, String message);
    }
}

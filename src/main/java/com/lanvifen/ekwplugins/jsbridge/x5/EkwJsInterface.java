/*
 * Forwards calls from page JavaScript to one EkwLocalEventHandle set through setWebViewClient, and
 * both methods ignore calls until a handler is set. showSource parses the text the page posts
 * back. Only when the parser throws StatusOneException does it map the exception's intent code to
 * one of four event names, sent along with the reason text.
 */
package com.lanvifen.ekwplugins.jsbridge.x5;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.utils.EkwCommonJsonParser;

import org.json.JSONException;

public class EkwJsInterface {

    private static final String TAG = "EkwJsInterface";

    private EkwJsBridge.EkwLocalEventHandle mWebViewClient = null;

    public void setWebViewClient(EkwJsBridge.EkwLocalEventHandle clazz) {
        this.mWebViewClient = clazz;
    }

    @JavascriptInterface
    public void toLocalEvent(String event, String json) {
        if (mWebViewClient != null) {
            mWebViewClient.handleLocalEvent(event, json);
        }
    }

    @JavascriptInterface
    public void showSource(String html) {
        Log.i(TAG, "showSource: html====>" + html);
        if (mWebViewClient == null) return;
        try {
            EkwCommonJsonParser.parse(html);
        } catch (EkwCommonJsonParser.StatusOneException e) {
            String message = e.reason;
            // A null or empty reason is replaced by a fixed fallback message, so the handler
            // always receives some text.
            if (TextUtils.isEmpty(message)) {
                message = "加载失败，请稍候再试~";
            }
            if (e.intent == 10000) {
                //退出登录
                mWebViewClient.handleLocalEvent("ek_login_failed", message);
            } else if (e.intent == 120070) {
                //注销账号
                mWebViewClient.handleLocalEvent("deleteAccountCRM", message);
            } else if (e.intent == 120071) {
                //注销账号
                mWebViewClient.handleLocalEvent("deleteAccountApp", message);
            } else {
                // Any intent code other than the three listed becomes a generic html_failure
                // event, while a JSONException raises no event at all.
                mWebViewClient.handleLocalEvent("html_failure", message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

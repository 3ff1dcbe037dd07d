/*
 * Wraps the platform WebView as an EkwWebViewBase: the constructors configure settings,
 * setWebViewListener installs a page client and a chrome client that forward page events to the
 * listener, and addJsInterface exposes one EkwJsInterface object to page script under a chosen
 * name. Native-to-page messages are built as javascript: URLs that call bridgeClass.toJsEvent, and
 * most load and send methods act only on the main thread, doing nothing when called from any other
 * thread. The inner clients share the outer view's context, JS name and local resource fields;
 * they serve matching requests from local files and swap the view out of its parent for
 * full-screen video.
 */
package com.lanvifen.ekwplugins.jsbridge.original;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewBase;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewListener;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwJsInterface;
import com.lanvifen.ekwplugins.utils.EkwCallBack;
import com.lanvifen.ekwplugins.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *     描述：Webview相关
 * </p>
 */
public class EkwOriginWebView extends WebView implements EkwWebViewBase{

    private static final String TAG = "EkwOriginWebView";
    /**
     * Appended to the parent of the cache directory to form both the database path and the app
     * cache path set in initial.
     */
    private static final String Web_CACHE_PATH = "/origin_webview";

    private Context mCtx;
    private EkwWebViewListener mListener;
    private String mJsName;
    /**
     * One bridge object; addJsInterface registers this same instance under the given name and
     * hands it the event handler.
     */
    private EkwJsInterface mInterface = new EkwJsInterface();

    //本地替换资源的标识符
    private String mLocalDomain;
    //本地替换资源的绝对地址
    private String mLocalResPath;

    /**
     * Cached from getSettings in initial; getUserAgent and getWebSettings both read it.
     */
    private WebSettings mSetting;

    private Map<String, String> resParams;
    private String lanIp;

    public EkwOriginWebView(Context context) {
        super(context);
        initial(context);
    }

    public EkwOriginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial(context);
    }

    public EkwOriginWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initial(context);
    }

    @Override
    public void setWebViewListener(EkwWebViewListener listener) {
        // Fresh clients are created that each capture the given listener, and mListener keeps it
        // too so loadURL and reload can report onLoadStart.
        this.setBackgroundColor(Color.parseColor("#ffffff"));
        this.setWebViewClient(new EkwInnerClient(listener));
        this.setWebChromeClient(new EkwInnerChromeClient(listener));
        mListener = listener;
    }

    @Override
    public void addJsInterface(String name, EkwJsBridge.EkwLocalEventHandle handle) {
        // mJsName remembers the last registered name so onPageFinished can call showSource on that
        // object.
        super.addJavascriptInterface(mInterface, name);
        mJsName = name;
        mInterface.setWebViewClient(handle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Maps the bridge's onDestroy onto WebView.destroy, after which the view should not be
        // used.
        super.destroy();
    }

    @Override
    public void send(String event, String params) {
        if (TextUtils.isEmpty(event)) return;

        // Picks the JS argument form: params that parse as a JSON object are embedded raw,
        // anything else becomes a quoted string. For event login, params {"id":1} gives
        // javascript:bridgeClass.toJsEvent('login',{"id":1}); while params ok gives
        // ...('login','ok');
        boolean isJson = true;
        try {
            new JSONObject(params);
        } catch (JSONException e) {
            isJson = false;
        }
        String command = isJson ? "javascript:bridgeClass.toJsEvent('%s',%s);":
                "javascript:bridgeClass.toJsEvent('%s','%s');";
        // Single quotes become &#39; so a quote in params does not end the quoted literal; this
        // runs after the JSON check, so quotes inside JSON values are replaced as well.
        params = params.replaceAll("'", "&#39;");
        if(Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(String.format(command, event, params));
        }
    }

    @Override
    public void send(String event, String params, EkwCallBack callBack) {
        // The callback receives the event name right after send returns, even when nothing was
        // loaded because the event was empty or the thread was not the main one.
        send(event, params);
        if (callBack != null) {
            callBack.callBack(event);
        }
    }

    @Override
    public void send(String event) {
        if (TextUtils.isEmpty(event)) return;

        String command = "javascript:bridgeClass.toJsEvent('%s');";
        if(Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(String.format(command, event), null);
        }
    }

    @Override
    public void sendWindow(String windowName) {
        if (TextUtils.isEmpty(windowName)) return;

        if(Looper.myLooper() == Looper.getMainLooper()) {
            // windowName is loaded as a complete URL, so callers pass a full javascript: or page
            // URL; no extra headers are sent.
            loadUrl(windowName, null);
        }
    }

    @Override
    public void loadURL(String url) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(url);
            // onLoadStart fires only for real page loads: null, javascript: URLs and strings of
            // length 0 or 1 are skipped, so javascript:foo() loads but reports nothing.
            if (url != null && !url.startsWith("javascript") && url.length() > 1) {
                if (mListener != null) {
                    mListener.onLoadStart(this, url);
                }
            }
        }
    }

    @Override
    public void loadURL(String url, Map<String, String> resParams) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // resParams is passed to loadUrl as extra HTTP request headers.
            loadUrl(url, resParams);
            if (url != null && !url.startsWith("javascript") && url.length() > 1) {
                if (mListener != null) {
                    mListener.onLoadStart(this, url);
                }
            }
        }
    }

    @Override
    public void loadData(String data) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // No base URL is given, so relative links inside data have nothing to resolve against.
            loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean back() {
        boolean flag;
        // The assignment in the condition records whether history exists, and goBack runs only
        // then, so the caller learns whether the back press was consumed.
        if (flag = canGoBack()) goBack();
        return flag;
    }

    @Override
    public boolean canGoBack() {
        return super.canGoBack();
    }

    @Override
    public void stopLoad() {
        super.stopLoading();
    }

    @Override
    public void clearData() {

        // Only the current load is stopped; no cache, history or storage is cleared here.
        stopLoading();
    }

    @Override
    public String getUserAgent() {
        return mSetting.getUserAgentString();
    }

    /******************************
     * private
     **********************************************/

    /**
     * just get some needed initial work
     **/
    private void initial(Context ctx) {
        mCtx = ctx;
        mSetting = getSettings();
        // JavaScript must be on for toJsEvent calls and the injected showSource script to run.
        mSetting.setJavaScriptEnabled(true);

        mSetting.setUseWideViewPort(true);

        mSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        mSetting.setDatabaseEnabled(true);
        mSetting.setAppCacheEnabled(true);
        mSetting.setDomStorageEnabled(true);
        mSetting.setSavePassword(false);
        mSetting.setTextZoom(100);
        mSetting.setUseWideViewPort(true);
        mSetting.setLoadWithOverviewMode(true);
        //移除不安全的设置
        mSetting.setAllowFileAccess(false);
        mSetting.setAllowFileAccessFromFileURLs(false);
        mSetting.setAllowUniversalAccessFromFileURLs(false);

        // For a cache directory of /x/cache this gives /x/origin_webview.
        mSetting.setDatabasePath(mCtx.getCacheDir().getParent() + Web_CACHE_PATH);
        mSetting.setAppCachePath(mCtx.getCacheDir().getParent() + Web_CACHE_PATH);

        // Mixed content mode exists only from Lollipop; compatibility mode lets an HTTPS page load
        // some HTTP subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

    }

    /**************************************************************************/

    @Override
    public void reload() {
        // Unlike loadURL, this reports onLoadStart without a main-thread check, using the URL
        // WebView holds after starting the reload.
        super.reload();

        String url = getUrl();
        if (url != null && !url.startsWith("javascript") && url.length() > 1) {
            if (mListener != null) {
                mListener.onLoadStart(this, url);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public WebSettings getWebSettings (){
        return mSetting;
    }

    /***********************************************************************************************
     * inner class
     ***************************************************************************************************/
    private class EkwInnerClient extends WebViewClient {

        private EkwWebViewListener mLs;

        public EkwInnerClient(EkwWebViewListener ls) {
            mLs = ls;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links NetworkUtils opens elsewhere stop here; every other URL loads in this same
            // view, and returning true in both cases keeps WebView from handling the navigation
            // itself.
            if (NetworkUtils.openOutsideLink(mCtx, view.getUrl(), url)) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mLs != null) {
                mLs.onPageStarted(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (mLs != null) {
                mLs.onPageFinished(view, url);

                // After each finished page, when a listener is set and a JS interface was added,
                // the body's innerHTML is sent back through showSource; it goes through loadURL,
                // so it runs only on the main thread and fires no onLoadStart.
                if (!TextUtils.isEmpty(mJsName)) {
                    loadURL(String.format(
                            "javascript:window.%s.showSource(document.getElementsByTagName('body')[0].innerHTML);",
                            mJsName));
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (mLs != null) mLs.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Returns early when no context is held; otherwise the base handling runs, which
            // cancels the request.
            if (mCtx == null) {
                return;
            }

            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Local replacement is active only when both mLocalDomain and mLocalResPath are
            // non-empty.
            if (TextUtils.isEmpty(mLocalDomain) || TextUtils.isEmpty(mLocalResPath)) {
                return super.shouldInterceptRequest(view, url);
            }

            try {
                if (url.contains(mLocalDomain)) {
                    String path = url.substring(
                            mLocalDomain.length() + url.indexOf(mLocalDomain),
                            url.contains("?")? url.indexOf("?") : url.length()
                    );

                    File f = new File(mLocalResPath + path);
                    if (f.exists()) {
                        // Empty MIME type with utf-8 encoding; the stream opened here is handed to
                        // WebView to read.
                        WebResourceResponse resp = new WebResourceResponse("", "utf-8"
                                , new FileInputStream(f)
                        );

                        return resp;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

            // Missing files and failed path cuts fall through to normal network loading.
            return super.shouldInterceptRequest(view, url);
        }
    }

    private class EkwInnerChromeClient extends WebChromeClient {

        private EkwWebViewListener mLs;

        private View mVideoView;
        private View mNormalView;
        private CustomViewCallback mCallback;

        public EkwInnerChromeClient(EkwWebViewListener ls) {
            mLs = ls;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Page alerts appear as a non-cancelable native dialog; OK confirms the result so the
            // script resumes, and returning true tells WebView the alert was handled here.
            AlertDialog.Builder b = new AlertDialog.Builder(mCtx).setTitle("alert").setMessage(message)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface contextDialog, int id) {
                            result.confirm();
                        }
                    });
            b.setCancelable(false);
            b.create();
            b.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mLs != null) mLs.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (mLs != null) mLs.onReceiveTitle(view, title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // For full-screen video the supplied view replaces this WebView in its parent, which
            // must be a ViewGroup; the WebView and callback are kept so onHideCustomView can undo
            // the swap.
            ViewGroup vg = (ViewGroup) EkwOriginWebView.this.getParent();
            vg.removeView(EkwOriginWebView.this);
            vg.addView(view);

            mVideoView = view;
            mNormalView = EkwOriginWebView.this;
            mCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();

            // Tells WebView the custom view is gone, then puts this WebView back into whatever
            // parent now holds the video view.
            if (mCallback != null) {
                mCallback.onCustomViewHidden();
                mCallback = null;
            }

            if (mVideoView != null) {
                ViewGroup vg = (ViewGroup) mVideoView.getParent();
                vg.removeView(mVideoView);
                vg.addView(mNormalView);
            }
        }
    }

}

/*
 * Wraps the SDK's WebView as an EkwWebViewBase. The constructors enable JavaScript.
 * setWebViewListener installs inner page and chrome clients that pass lifecycle, progress, title
 * and error events on to the listener. addJsInterface exposes one shared EkwJsInterface to page
 * script. Messages from native code to the page are built as javascript: URLs that call
 * bridgeClass.toJsEvent, and they load only on the main thread; calls from other threads are
 * dropped without error. After each finished page, the inner client sends the body HTML back
 * through the registered interface's showSource.
 */
package com.lanvifen.ekwplugins.jsbridge.x5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewBase;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewListener;
import com.lanvifen.ekwplugins.utils.EkwCallBack;
import com.lanvifen.ekwplugins.utils.NetworkUtils;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EkwX5WebView extends WebView implements EkwWebViewBase {

    /**
     * Taken in initial(), which every constructor calls, so it is set before any other method
     * runs.
     */
    private WebSettings mSetting;

    /**
     * The same object is registered under every name passed to addJsInterface.
     */
    private EkwJsInterface mInterface = new EkwJsInterface();

    private Context mCtx;

    private static final String TAG = "EkwX5WebView";

    /**
     * Stays null until setWebViewListener runs; until then loadURL and reload skip onLoadStart.
     */
    private EkwWebViewListener mListener;

    /**
     * Holds the last name passed to addJsInterface. onPageFinished calls showSource on
     * window.<name> only when it is non-empty.
     */
    private String mJsName;

    public EkwX5WebView(Context context) {
        super(context);
        mCtx = context;
        initial();
    }

    public EkwX5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
        initial();
    }

    public EkwX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCtx = context;
        initial();
    }

    @Override
    public void setWebViewListener(EkwWebViewListener listener) {
        // Besides installing the clients, this turns caching off and paints the view white. Each
        // client keeps its own copy of the listener, so calling this again replaces both clients.
        mSetting.setCacheMode(mSetting.LOAD_NO_CACHE);
        setBackgroundColor(Color.parseColor("#ffffff"));
        this.setWebViewClient(new EkwInnerClient(listener));
        this.setWebChromeClient(new EkwInnerChromeClient(listener));
        mListener = listener;
    }

    @Override
    public void addJsInterface(String name, EkwJsBridge.EkwLocalEventHandle clazz) {
        // The handler goes into the shared interface object rather than a new one per name.
        super.addJavascriptInterface(mInterface, name);
        mJsName = name;
        mInterface.setWebViewClient(clazz);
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
        // Maps the bridge's onDestroy to destroy(), after which the view is not meant to be used.
        super.destroy();
    }

    @Override
    public void send(String event, String params) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // Only a JSON object parses here, so an array such as [1,2] is still sent quoted as a
        // string.
        boolean flag = false;
        try {
            JSONObject json = new JSONObject(params);
            flag = true;
        } catch (JSONException e1) {
            flag = false;
        }
        String format = "javascript:bridgeClass.toJsEvent('%s','%s');";
        // Example: send("login", "{\"id\":1}") loads
        // javascript:bridgeClass.toJsEvent('login',{"id":1}); while send("msg", "hi") loads
        // toJsEvent('msg','hi').
        if (flag) {
            format = "javascript:bridgeClass.toJsEvent('%s',%s);";
        }

        // Escaping runs after the format is chosen, so "it's" is delivered as it&#39;s, whether it
        // sits in a quoted string or inside JSON.
        params = params.replaceAll("'", "&#39;");

        // Off the main thread nothing loads and no error is raised.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(String.format(format, event, params));
        }
    }

    @Override
    public void send(String event, String json, EkwCallBack callBack) {
        // The callback gets the event name right after send returns, even when send loaded nothing
        // because of an empty event or a call from another thread.
        send(event, json);
        if (callBack != null) {
            callBack.callBack(event);
        }
    }

    @Override
    public void send(String event) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(String.format("javascript:bridgeClass.toJsEvent('%s');", event), null);
        }
    }

    @Override
    public void sendWindow(String windowJs) {
        if (TextUtils.isEmpty(windowJs)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The string goes to loadUrl as given, with null headers. Unlike loadURL, this never
            // raises onLoadStart.
            loadUrl(windowJs, null);
        }
    }

    @Override
    public void loadURL(String url) {
        Log.e(TAG, "jj—loadURL 1—url=" + url);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "jj—loadURL 2—url=" + url);
            loadUrl(url);
            Log.e(TAG, "jj—loadURL 3—url=" + url);
            // Script URLs and strings of one character are not reported. This is why the
            // javascript: call injected from onPageFinished does not raise onLoadStart.
            if (url != null && ! url.startsWith("javascript") && url.length()>1) {
                if (mListener != null) {
                    Log.e(TAG, "jj—loadURL 4—url=" + url);
                    mListener.onLoadStart(this, url);
                }
            }
        }
    }

    @Override
    public void loadURL(String url, Map<String, String> headers) {
        Log.e(TAG, "jj—loadURL 5—url=" + url);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.e(TAG, "jj—loadURL 6—url=" + url);
            loadUrl(url, headers);
            Log.e(TAG, "jj—loadURL 7—url=" + url);
            // Applies the same filter as the variant without headers.
            if (url != null && ! url.startsWith("javascript") && url.length()>1) {
                if (mListener != null) {
                    Log.e(TAG, "jj—loadURL 8—url=" + url);
                    mListener.onLoadStart(this, url);
                }
            }
        }
    }

    @Override
    public void loadData(String data) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Uses a null base URL and a null history URL; the content is read as UTF-8 HTML.
            loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean back() {
        // Returns true only when a step back was actually taken.
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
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
        super.stopLoading();
        super.clearFormData();
        // Passing true also removes cached files on disk, not only those in memory.
        super.clearCache(true);
    }

    @Override
    public String getUserAgent() {
        return mSetting.getUserAgentString();
    }

    private void initial() {
        mSetting = this.getSettings();
        // JavaScript must be on for the bridgeClass calls and the injected interface to work.
        mSetting.setJavaScriptEnabled(true);
        mSetting.setUseWideViewPort(true);
    }

    @Override
    public void reload() {
        super.reload();
        String url = getUrl();
        Log.e(TAG, "jj—reload 1—url=" + url);
        // Reports the URL that is current once the reload starts, with the same filter as loadURL.
        if (url != null && ! url.startsWith("javascript") && url.length()>1) {
            if (mListener != null) {
                Log.e(TAG, "jj—reload 2—url=" + url);
                mListener.onLoadStart(this, url);
                Log.e(TAG, "jj—reload 3—url=" + url);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Forwards page events to the listener captured at construction, which may be null.
     */
    private class EkwInnerClient extends WebViewClient {

        private EkwWebViewListener mLs;

        public EkwInnerClient(EkwWebViewListener listener) {
            mLs = listener;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links that openOutsideLink accepts are handed off and not loaded here; every other
            // link loads in this view. Returning true either way means the engine never follows
            // the link by itself.
            if (NetworkUtils.openOutsideLink(mCtx, view.getUrl(), url)) {
                return true;
            }
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e(TAG, "jj—onPageStarted 1—url=" + url);
            if (mLs != null) {
                Log.e(TAG, "jj—onPageStarted 2—url=" + url);
                mLs.onPageStarted(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.e(TAG, "jj—onPageFinished 1—url=" + url);
            if (mLs != null) {
                Log.e(TAG, "jj—onPageFinished 2—url=" + url);
                mLs.onPageFinished(view, url);
                if (!TextUtils.isEmpty(mJsName)) {
                    // This runs inside the listener check, so without a listener the body HTML is
                    // never sent back. It goes through loadURL, so it loads only on the main
                    // thread.
                    loadURL(String.format("javascript:window.%s.showSource(document.getElementsByTagName('body')[0].innerHTML);", mJsName));
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.e(TAG, "jj—onReceivedError 1—url=" + failingUrl);
            if (mLs != null) {
                Log.e(TAG, "jj—onReceivedError 2—url=" + failingUrl);
                mLs.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // With no context to read meta-data from, this returns without calling cancel or
            // proceed on the handler.
            if (mCtx == null) {
                return;
            }
            String packageName = mCtx.getPackageName();
            PackageManager pm = mCtx.getPackageManager();
            ApplicationInfo appInfo = null;
            try {
                // When the RELEASE meta-data entry reads 0, the load is cancelled; Bundle.getInt
                // also gives 0 for a missing key. Any other value, or a NameNotFoundException,
                // falls back to the superclass handling.
                appInfo = pm.getApplicationInfo(packageName, pm.GET_META_DATA);
                // Certificate errors are refused in every build (RELEASE meta-data == 0 too)
                if (appInfo.metaData.getInt("RELEASE") == 0) {
                    handler.cancel();
                } else {

                    super.onReceivedSslError(view, handler, error);
                }

            } catch (PackageManager.NameNotFoundException e) {
                super.onReceivedSslError(view, handler, error);

            }

        }
    }

    /**
     * Handles script alerts itself and forwards progress and title to the listener captured at
     * construction.
     */
    private class EkwInnerChromeClient extends WebChromeClient {

        private EkwWebViewListener mLs;

        public EkwInnerChromeClient(EkwWebViewListener listener) {
            mLs = listener;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Shows a native dialog in place of the engine's own. Returning true marks the alert
            // as handled. The page script stays blocked until ok calls confirm, and the dialog
            // can't be dismissed any other way.
            AlertDialog.Builder build = new AlertDialog.Builder(mCtx)
                    .setTitle("alert")
                    .setMessage(message)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            build.setCancelable(false);
            build.create();
            build.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The superclass is not called; each progress value goes straight to the listener.
            Log.e(TAG, "jj—onProgressChanged 1—progress=" + newProgress);
            if (mLs != null) {
                Log.e(TAG, "jj—onProgressChanged 2—progress=" + newProgress);
                mLs.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (mLs != null) {
                // The listener method is named onReceiveTitle, not onReceivedTitle.
                mLs.onReceiveTitle(view, title);
            }
        }
    }

}

/*
 * Hosts a page in a WebView under a title bar and passes page-side events to subclasses. initViews
 * finds the views, configures the WebView and its two clients, and registers a JsInterface as
 * jscomm. bindEvents wires the title-bar buttons, so initViews must run first. A loading dialog
 * shows when a page starts and closes when it finishes or fails; a main-frame failure swaps in a
 * blank page and a retry view that calls onReload. Events from jscomm are moved to the main
 * thread; a few fixed types are handled here and the rest go to onJsEvent.
 */
package com.lanvifen.scansheet.activity.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.ekwplugins.utils.NetworkUtils;
import com.lanvifen.scansheet.R;
import com.lanvifen.scansheet.common.ThreadUtils;
import com.lanvifen.scansheet.helper.LoginHelper;
import com.lanvifen.scansheet.interfaces.JsInterface;
import com.lanvifen.scansheet.utils.LogUtils;
import com.lanvifen.scansheet.view.dialog.ProgressDialog;

public abstract class BaseWebActivity extends BaseNetActivity {

    protected ImageView topLeftImage;

    protected TextView topLeftText;

    protected ImageView topRightFirstImage;

    protected ImageView topRightSecondImage;

    /**
     * Set in initViews and cleared in onDestroy, which is why loadUrl checks it for null.
     */
    protected WebView webView;

    protected JsInterface jsInterface;

    /**
     * Created on the first page start and reused for every later load.
     */
    private ProgressDialog loadingDialog;

    /**
     * Stays null until the first main-frame error inflates the no-network stub.
     */
    private View noNetView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_base_web;
    }

    @Override
    public void initViews() {
        super.initViews();
        topLeftImage = findViewById(R.id.image_top_left);
        topLeftText = findViewById(R.id.tv_top_left);
        topRightFirstImage = findViewById(R.id.image_top_right_first);
        topRightSecondImage = findViewById(R.id.image_top_right_second);

        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            //允许混合内容
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setBlockNetworkImage(false);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //加载开始时加载进度条
                if (loadingDialog == null) {
                    loadingDialog = new ProgressDialog(BaseWebActivity.this);
                    loadingDialog.setMessage(getResources().getString(R.string.dialog_loading));
                }
                // isFinishing keeps the dialog from showing for a closing window, and isShowing
                // leaves it alone when a second page start comes before the finish.
                if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs script that passes the html element's markup, wrapped in head tags, to
                // jscomm.showSource; this relies on the interface registered at the end of
                // initViews.
                view.loadUrl("javascript:window.jscomm.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //站外链接交给浏览器，不在带 jscomm 的页面里打开
                if (NetworkUtils.openOutsideLink(BaseWebActivity.this, view.getUrl(), url)) {
                    // openOutsideLink gets the current and the requested URL; a true result means
                    // it dealt with the link, so the WebView loads nothing.
                    return true;
                }
                // Returning true after loading here stops the default handling from loading the
                // same URL a second time.
                view.loadUrl(url);
                return true;
            }

            // An SSL error cancels the load and is only logged; no blank page or retry view is
            // shown for it.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //处理 https 错误
                handler.cancel();
                LogUtils.log(TAG, "===>onReceivedSslError");
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources such as images or scripts are ignored; only a failed
                // main page leads to the blank page and retry view.
                if (!request.isForMainFrame()) {
                    return;
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // An empty document replaces the WebView's own error page beneath the retry view.
                view.loadData("<html><body><h1></h1></body></html>", "text/html", "UTF-8");
                showNoNetView();
                LogUtils.log(TAG, "onReceivedError23  errorCode===>" + error.getErrorCode());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On M and later, the framework's default for the newer overload also calls this
                // one for main-frame errors, so this check keeps the work from being done twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    //兼容Android6.0之前的版本
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    view.loadData("<html><body><h1></h1></body></html>", "text/html", "UTF-8");
                    showNoNetView();
                    LogUtils.log(TAG, "onReceivedError16  errorCode===>" + errorCode);
                }
            }
        });

        jsInterface = new JsInterface();
        webView.addJavascriptInterface(jsInterface, "jscomm");
        jsInterface.setClientClickListener(new LocalEventListener());
    }

    private void showNoNetView() {
        // The first call inflates the stub, which is visible at once; later calls only show it
        // again, since the stub leaves the layout once inflated.
        if (noNetView == null) {
            ViewStub stub = findViewById(R.id.view_stub_no_net);
            if (stub != null) {
                noNetView = stub.inflate();
                TextView mTvRetry = noNetView.findViewById(R.id.tv_retry);
                mTvRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the subclass to reload, then hides the view until the next
                        // main-frame error.
                        onReload();
                        noNetView.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            noNetView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void bindEvents() {
        super.bindEvents();
        topLeftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        topRightFirstImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopRightFirstClick();
            }
        });
        topRightSecondImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopRightSecondClick();
            }
        });
    }


    /**
     * Empty hooks, so a subclass overrides only the buttons it uses.
     */
    protected void onTopRightFirstClick() {
        //子类实现
    }

    protected void onTopRightSecondClick() {
        //子类实现
    }


    /**
     * Also used for javascript: URLs; does nothing once onDestroy has cleared webView.
     */
    protected void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }


    /**
     * Lets the page run window.destroy before the activity finishes; the title-bar button, the
     * back key and the goback event all exit this way.
     */
    private void goBack() {
        loadUrl("javascript:window.destroy()");
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the activity and never steps through the WebView's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity goes so its window is not leaked.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (webView != null) {
            // Child views are removed before destroy, and nulling the field makes any later
            // loadUrl call do nothing.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }

    /**
     * HTML 重新加载
     */
    protected abstract void onReload();

    /**
     * Js分发
     */
    protected abstract void onJsEvent(String type, String json);


    /**
     * Set on jsInterface in initViews; the event type picks a local action.
     */
    class LocalEventListener implements JsInterface.ClientClickListener {
        @Override
        public void onLocalEvent(final String type, final String json) {
            LogUtils.log(TAG, "===>toLocalEventDo type===>" + type + " json===>" + json);
            // JavaScript interface callbacks arrive off the main thread, while WebView and
            // activity calls must run on it, so the handling is posted there.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if ("goback".equals(type)) {
                        goBack();
                    } else if ("tokenInvalid".equals(type)) {
                        // For tokenInvalid the page is blanked before the silent logout.
                        webView.loadData("<html><body><h1></h1></body></html>", "text/html", "UTF-8");
                        LoginHelper.logoutSilently(activity);
                    } else if ("reload".equals(type)) {
                        onReload();
                    } else if ("callPhone".equals(type)) {
                        LoginHelper.callService((Context) mContext);
                    } else {
                        // Any other type, null included, goes to the subclass with its JSON
                        // unchanged.
                        onJsEvent(type, json);
                    }

                }
            });
        }
    }

}

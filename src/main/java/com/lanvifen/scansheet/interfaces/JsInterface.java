/*
 * Bridge whose toLocalEvent is callable from page scripts; it forwards the type and json strings
 * unchanged to a settable listener.
 */
package com.lanvifen.scansheet.interfaces;

import android.webkit.JavascriptInterface;

/**
 * 网页通过 jscomm.toLocalEvent(type, json) 调用本地事件
 */
public class JsInterface {

    public interface ClientClickListener {
        void onLocalEvent(String type, String json);
    }

    private ClientClickListener clientClickListener;

    public void setClientClickListener(ClientClickListener listener) {
        this.clientClickListener = listener;
    }

    /**
     * WebView calls this method on a background thread, not the main thread, so the listener must
     * switch threads before touching views. With no listener set, the call is dropped.
     */
    @JavascriptInterface
    public void toLocalEvent(String type, String json) {
        if (clientClickListener != null) {
            clientClickListener.onLocalEvent(type, json);
        }
    }
}

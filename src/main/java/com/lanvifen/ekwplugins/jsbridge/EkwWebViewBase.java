/*
 * Web view abstraction the bridge relies on: it loads and navigates pages, passes strings to page
 * callbacks through send, and hands page events to a bridge handle through addJsInterface.
 */
package com.lanvifen.ekwplugins.jsbridge;

import com.lanvifen.ekwplugins.utils.EkwCallBack;

import java.util.Map;

public interface EkwWebViewBase {
    void loadURL(String url);

    void loadURL(String url, Map<String, String> additionalHttpHeaders);

    void loadData(String data);

    void reload();

    void stopLoad();

    void send(String msg);

    /**
     * The bridge calls this with a page callback name and a JSON string as data.
     */
    void send(String command, String data);

    void send(String command, String data, EkwCallBack callback);

    boolean back();

    boolean canGoBack();

    void clearData();

    void addJsInterface(String interfaceName, EkwJsBridge.EkwLocalEventHandle handlerWrapper);

    void setVisibility(int visibility);

    void onPause();

    void onResume();

    void onDestroy();

    void setWebViewListener(EkwWebViewListener l);

    void sendWindow(String msg);

    String getUserAgent();
}

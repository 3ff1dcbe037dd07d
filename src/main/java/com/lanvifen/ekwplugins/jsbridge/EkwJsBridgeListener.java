/*
 * Hooks a host sets on the bridge: returning true from customizedLocalEvent claims an event before
 * built-in handling, and the proxy hooks follow each proxy request.
 */
package com.lanvifen.ekwplugins.jsbridge;

public interface EkwJsBridgeListener {
    public boolean customizedLocalEvent(String type, String params);

    public void onProxyRequest(String json);

    public void onProxySuccess(String url, String json, String success);

    public void onProxyFailed(String url, String json, int errCode, String failed);

    public void onProxyExpired(int errCode, String proxyUrl, String exceptionMessage);
}

/*
 * Reports whether the active network is connected, and hands links whose host differs from the
 * current page's to an ACTION_VIEW intent rather than letting the caller load them.
 */
package com.lanvifen.ekwplugins.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 站外链接(主机与当前页不同的 http(s) 地址)交给浏览器打开, 不在带 js 桥的 WebView 里加载; 交出去了返回 true */
    public static boolean openOutsideLink(Context context, String pageUrl, String url) {
        String pageHost = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
        // Without a page host, or for a link not starting with http, the link stays; hosts compare
        // ignoring letter case.
        if (pageHost == null || !url.startsWith("http") || pageHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
            return false;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}

package com.lanvifen.libxutils.http.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 请求方式, 以及请求地址的解析
 */
public class HttpRequest {

    public enum HttpMethod {
        GET, POST
    }

    /**
     * 解析请求地址: 所有请求(send 与 download)的地址只在这里确定
     *
     * @param url 调用方给出的地址
     * @param query 已编码的查询参数, 可为空串
     */
    public static URL resolveUrl(String url, String query) throws MalformedURLException {
        if (query == null || query.length() == 0) {
            return new URL(url);
        }
        return new URL(url + (url.indexOf('?') < 0 ? "?" : "&") + query);
    }
}

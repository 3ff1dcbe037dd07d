/*
 * Extracts the URL from an upload response. If the text has a Location element, its trimmed
 * content is used, otherwise the whole trimmed text. The result is then URL-decoded as UTF-8.
 */
package com.lanvifen.util;

import java.net.URLDecoder;

/**
 * 从 OSS 上传结果中取出文件地址：结果为 PostResponse xml 时取 Location，再做 URL 解码
 */
public class UrlDecryptor {

    public static String decrypt(String result) throws Exception {
        // Null gives an empty string. Malformed percent escapes make URLDecoder throw.
        if (result == null) return "";
        String url = result.trim();
        int start = url.indexOf("<Location>");
        int end = url.indexOf("</Location>");
        if (start >= 0 && end > start) {
            url = url.substring(start + "<Location>".length(), end).trim();
        }
        return URLDecoder.decode(url, "UTF-8");
    }
}

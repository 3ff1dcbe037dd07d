/*
 * Builds a URL query string in three parts: fixed os, app-version and API-version fields, then uid
 * and token when a token is stored, then the caller's key/value pairs.
 */
package com.lanvifen.scansheet.helper;

import com.lanvifen.scansheet.utils.AppInfoUtils;
import com.lanvifen.scansheet.utils.SpUtils;
import com.lanvifen.scansheet.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Describe: 参数构建类
 */
public class ParamsBuilder {

    public static String buildParams(String[] keys, String[] values) {
        StringBuilder result = new StringBuilder();
        //添加基础参数
        result.append("os=").append("Android");
        result.append("&driverCode=").append(AppInfoUtils.getVersionName());
        result.append("&v=").append("2.5");
        //添加用户基本信息
        String token = SpUtils.getString2("sp_user_token", "");
        if (StringUtils.isNotEmpty(token)) {
            String uid = SpUtils.getString2("sp_user_id", "");
            result.append("&uid=").append(uid);
            result.append("&token=").append(token);
        }
        //添加其他参数
        if (StringUtils.isNotEmptyArray(keys) && StringUtils.isNotEmptyArray(values)
                && keys.length == values.length) {
            // Extra pairs are added only when both arrays are non-empty and equal in length;
            // otherwise all of them are dropped. Only values are URL-encoded, so key "q" with
            // value "a b" appends "&q=a+b".
            for (int i = 0; i < keys.length; i++) {
                result.append("&").append(keys[i]).append("=").append(encode(values[i]));
            }
        }
        return result.toString();
    }

    private static String encode(String value) {
        // A null value becomes the text "null".
        if (value == null) {
            return String.valueOf(value);
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

}

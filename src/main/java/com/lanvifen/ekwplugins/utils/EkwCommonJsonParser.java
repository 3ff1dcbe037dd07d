/*
 * Turns a page body into an exception when it holds a failure response. Tags are stripped and
 * entities restored, and only text starting with "{" is parsed as JSON. A status of 1 throws
 * StatusOneException carrying error_msg and intend.
 */
package com.lanvifen.ekwplugins.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查页面内容: 页面为接口的失败返回 {"status":1,"data":{"error_msg":..,"intend":..}} 时抛出 StatusOneException
 */
public class EkwCommonJsonParser {

    public static void parse(String html) throws StatusOneException, JSONException {
        if (html == null) {
            return;
        }
        // 浏览器把 JSON 显示在 <pre> 中: 去掉标签, 还原转义
        String text = html.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&amp;", "&").trim();
        if (!text.startsWith("{")) {
            return;
        }
        // Text that starts with "{" but is not valid JSON throws JSONException to the caller.
        JSONObject json = new JSONObject(text);
        // optInt gives 0 when status is absent, so only an explicit 1 counts as a failure; any
        // other JSON returns normally.
        if (json.optInt("status") == 1) {
            JSONObject data = json.optJSONObject("data");
            // With no data object, error_msg and intend are read from the top level instead.
            if (data == null) {
                data = json;
            }
            throw new StatusOneException(data.optString("error_msg"), data.optInt("intend"));
        }
    }

    public static class StatusOneException extends Exception {
        public String reason;
        public int intent;

        public StatusOneException(String reason, int intent) {
            super(reason);
            this.reason = reason;
            this.intent = intent;
        }
    }
}

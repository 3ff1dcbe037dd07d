package com.lanvifen.ekwplugins.http;

import java.util.Map;

/**
 * proxy 请求: 由应用代 h5 发出的 HTTP 请求
 */
public class EkwProxyRequest {
    public String url;
    public String method = "POST"; // GET / POST
    public Map<String, String> data; // 请求参数
    public String success; // 成功时回调 h5 的事件名, 参数为响应内容
    public String fail; // 失败时回调 h5 的事件名, 参数为错误信息
}

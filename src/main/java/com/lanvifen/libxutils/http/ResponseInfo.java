/*
 * Holds one result passed to RequestCallBack.onSuccess. HttpHandler fills T by an unchecked cast,
 * so T must match the request kind.
 */
package com.lanvifen.libxutils.http;

/**
 * 请求结果: 文本请求为响应内容, 下载为保存的文件
 */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}

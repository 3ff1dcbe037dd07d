/*
 * Checked exception for a failed request: it carries either the HTTP status code with the server's
 * message, or a wrapped cause, in which case exceptionCode stays at its default of 0.
 */
package com.lanvifen.libxutils.exception;

/**
 * 请求失败: 服务器返回的错误状态码(及其说明), 或网络异常
 */
public class HttpException extends Exception {

    private int exceptionCode;

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable throwable) {
        super(throwable);
    }

    /** HTTP 状态码, 网络异常时为 0 */
    public int getExceptionCode() {
        return exceptionCode;
    }
}

/*
 * Network failure carrying an error code. Only the four-argument constructor writes the request
 * URL to the error log.
 */
package com.valrovan.sdk.exception;

import com.valrovan.sdk.util.LogUtil;

/**
 * 网络请求异常
 */
public class HttpAccessException extends ValroVanFusionException {

    public HttpAccessException(int errorCode, String message) {
        super(errorCode, message);
    }

    public HttpAccessException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * @param url 出错的请求地址，只写入错误日志，不进入提示信息
     */
    public HttpAccessException(int errorCode, String message, String url, Throwable cause) {
        super(errorCode, message, cause);
        // Logging happens at construction, so the line is written even if the exception is later
        // caught and dropped.
        LogUtil.e(HttpAccessException.class.getSimpleName(), message + " (" + url + ")");
    }
}

/*
 * Error-coded failure to read a server reply as JSON. Only the four-argument constructor records
 * the request URL in the log.
 */
package com.valrovan.sdk.exception;

import com.valrovan.sdk.util.LogUtil;

/**
 * JSON解析异常
 */
public class ParseJsonException extends ValroVanFusionException {

    public ParseJsonException(int errorCode, String message) {
        super(errorCode, message);
    }

    public ParseJsonException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * @param url 出错的请求地址，只写入错误日志，不进入提示信息
     */
    public ParseJsonException(int errorCode, String message, String url, Throwable cause) {
        super(errorCode, message, cause);
        // The log entry is written when the exception is created, not when it is thrown or
        // handled.
        LogUtil.e(ParseJsonException.class.getSimpleName(), message + " (" + url + ")");
    }
}

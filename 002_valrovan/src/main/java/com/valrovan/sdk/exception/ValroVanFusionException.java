/*
 * Checked exception that pairs a message and an optional cause with an int error code, which is
 * fixed at construction and read through getErrorCode.
 */
package com.valrovan.sdk.exception;

/**
 * 融合SDK异常，带错误码（见SDKErrorCode）
 */
public class ValroVanFusionException extends Exception {

    private final int errorCode;

    public ValroVanFusionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ValroVanFusionException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

/*
 * Checked exception that carries a numeric code beside the message. The code is either the
 * server's nonzero envelope code or a negative local code such as those in OkHttpAsyncTask.
 */
package com.valrovan.official.exception;

/**
 * 官方SDK异常：错误码 + 提示信息
 */
public class ValroVanException extends Exception {

    private final int errorCode;

    public ValroVanException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

/*
 * Common base of every reply type. Gson fills code and msg from the same envelope as the
 * subclass's data.
 */
package com.valrovan.official.dto;

/**
 * 官方服务器应答信封 {"code":0,"msg":"ok","data":...}；子类声明各自的data
 */
public class BaseResponse {
    public int code;
    public String msg;
}

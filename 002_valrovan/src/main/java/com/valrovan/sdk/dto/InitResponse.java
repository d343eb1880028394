/*
 * Wraps the initialize payload under data, matching OkHttpAsyncTask's parse wrapper.
 */
package com.valrovan.sdk.dto;

import com.valrovan.sdk.vo.InitResult;

/**
 * /sdk/app/initialize 的返回
 */
public class InitResponse {
    public InitResult data;
}

/*
 * Each request supplies its own path and an already encoded form body, and no other state is kept
 * here.
 */
package com.valrovan.sdk.dto;

/**
 * 融合服务器请求：接口路径（拼在Constant.Api.getHosts()的地址后）和表单内容
 */
public abstract class BaseRequest {

    public abstract String getApiUrl();

    /**
     * application/x-www-form-urlencoded 格式（k=v&k=v，UTF-8 URL编码）
     */
    public abstract String getHttpPostContent();
}

/*
 * Typed envelope for initialization. InitialManager treats a null data as a parse error.
 */
package com.valrovan.official.dto;

import com.valrovan.official.vo.InitialResult;

/**
 * /v4/app/initialize 应答
 */
public class InitializeResponse extends BaseResponse {
    public InitialResult data;
}

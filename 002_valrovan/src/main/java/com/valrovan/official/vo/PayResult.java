package com.valrovan.official.vo;

/**
 * 支付结果（金额单位为分），字段同 com.valrovan.sdk.vo.PayResult
 */
public class PayResult extends com.valrovan.sdk.vo.PayResult {
}

/*
 * Keeps data as a raw JsonObject so that any extra keys survive untyped for parseOrderAndPay.
 */
package com.valrovan.sdk.dto;

import com.google.gson.JsonObject;

/**
 * /sdk/pay/request 的返回：order_id、gold（分）、ext
 */
public class OrderResponse {
    public JsonObject data;
}

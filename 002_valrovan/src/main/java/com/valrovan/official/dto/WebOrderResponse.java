/*
 * Web-pay reply, whose only payload is the url that the caller opens.
 */
package com.valrovan.official.dto;

/**
 * /V4/order/webpay 的返回：网页支付地址
 */
public class WebOrderResponse extends BaseResponse {
    public Data data;

    public static class Data {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}

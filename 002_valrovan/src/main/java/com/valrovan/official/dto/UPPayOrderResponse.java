/*
 * UnionPay reply for the same SDK_PAY endpoint that the Alipay order uses. Only the response class
 * differs, so each caller must pick the class that matches the channel.
 */
package com.valrovan.official.dto;

/**
 * /V4/order/sdkpay（银联）的返回：交易流水号与环境
 */
public class UPPayOrderResponse extends BaseResponse {
    public Data data;

    public static class Data {
        private String tn;
        private String serverMode;

        public String getTn() {
            return tn;
        }

        public String getServerMode() {
            return serverMode;
        }
    }
}

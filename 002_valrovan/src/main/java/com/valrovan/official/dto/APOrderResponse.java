/*
 * Server reply to the Alipay SDK pay-order request. Gson fills the private fields of Data by
 * reflection, so Data offers only getters and callers cannot change a parsed order.
 * PayManager.doAliPayOrderRequest hands the parsed reply to its caller unchanged.
 */
package com.valrovan.official.dto;

/**
 * /V4/order/sdkpay（支付宝）的返回；partner、seller_email、private_key 为 MCrypt 加密
 */
public class APOrderResponse extends BaseResponse {
    /**
     * Stays null if the envelope has no data member; nothing in the request path checks this.
     */
    public Data data;

    public static class Data {
        private String order_id;
        private String partner;
        private String seller_email;
        private String private_key;
        private String notify_url;
        private String callback_url;

        public String getOrder_id() {
            return order_id;
        }

        public String getPartner() {
            return partner;
        }

        public String getSeller_email() {
            return seller_email;
        }

        public String getPrivate_key() {
            return private_key;
        }

        public String getNotify_url() {
            return notify_url;
        }

        public String getCallback_url() {
            return callback_url;
        }
    }
}

/*
 * Payment-options reply for an amount in fen. Gson sets these public fields directly, and
 * PayManager passes the whole reply to PayChannel.parse.
 */
package com.valrovan.official.dto;

import java.util.List;

/**
 * /V4/order/payment 的返回：金额对应的游戏币与可用支付渠道
 */
public class PayChannelListResponse extends BaseResponse {
    public Data data;

    public static class Data {
        public int ln_coin;
        public int ln_give;
        public String ln_coin_text;
        public String ln_tips;
        /**
         * Null when the reply has no payment array; the list is read only inside PayChannel.parse.
         */
        public List<Payment> payment;
    }

    public static class Payment {
        public String identify;
        public String client_identify;
        public String is_sdk;
        public String name;
        public String remarks;
    }
}

/*
 * Mutable holder for one payment's amount and channel identifier.
 */
package com.valrovan.sdk.vo;

/**
 * 支付结果
 */
public class PayResult {

    // 支付金额（分）
    private long amount;

    // 支付标识（支付渠道，如 alipay、heepay_wap）
    private String payIdentify;

    /**
     * In fen: 600 means 6.00 yuan.
     */
    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public String getPayIdentify() {
        return payIdentify;
    }

    public void setPayIdentify(String payIdentify) {
        this.payIdentify = payIdentify;
    }
}

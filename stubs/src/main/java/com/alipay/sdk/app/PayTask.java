/*
 * Stand-in for the pay client SDK's PayTask (a third-party billing client that no package registry serves).
 * Only the members the SDK calls: new PayTask(activity).pay(payInfo, showLoading). No payment happens: it
 * checks that the order carries the fields and signature a pay client needs, records it, and answers
 * "unpaid" (resultStatus 6001) unless a test's own call to standInAnswer(...) set another status.
 * A malformed order answers 4000 (order failed).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {

    private static final String[] REQUIRED = {"partner", "seller_id", "out_trade_no", "total_fee", "sign", "sign_type"};
    private static final List<String> ORDERS = Collections.synchronizedList(new ArrayList<String>());
    private static volatile String answer = "6001";

    public PayTask(Activity activity) {
    }

    /** Test hook: the resultStatus the following pay calls answer to a well-formed order. */
    public static void standInAnswer(String resultStatus) {
        answer = resultStatus;
    }

    /** Test hook: every payInfo received, in order. */
    public static List<String> standInOrders() {
        synchronized (ORDERS) {
            return new ArrayList<String>(ORDERS);
        }
    }

    public String pay(String payInfo, boolean isShowPayLoading) {
        ORDERS.add(payInfo);
        for (String key : REQUIRED) {
            if (field(payInfo, key) == null) {
                return "resultStatus={4000};memo={missing " + key + "};result={}";
            }
        }
        String status = answer;
        String memo = "9000".equals(status) ? "paid" : "6001".equals(status) ? "not paid" : "status " + status;
        return "resultStatus={" + status + "};memo={" + memo + "};result={out_trade_no=\""
                + field(payInfo, "out_trade_no") + "\"&total_fee=\"" + field(payInfo, "total_fee") + "\"}";
    }

    private static String field(String payInfo, String key) {
        Matcher m = Pattern.compile("(?:^|&)" + Pattern.quote(key) + "=\"([^\"]*)\"").matcher(payInfo);
        return m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
    }
}

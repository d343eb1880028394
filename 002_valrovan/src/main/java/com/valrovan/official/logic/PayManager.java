/*
 * Payment helpers that all work in fen. checkMoneyValid turns a yuan string typed by the user into
 * a fen count, or into a message explaining the rejection. getPayChannelList asks the server which
 * channels fit that amount and hands the parsed PayChannel to the caller. The three order requests
 * build an identical parameter map through orderParams and differ only in endpoint and reply
 * class. Every order carries the current user's union_uid when one is set in ValroVanContext.
 */
package com.valrovan.official.logic;

import android.content.Context;
import android.util.Pair;

import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.dto.APOrderResponse;
import com.valrovan.official.dto.PayChannelListResponse;
import com.valrovan.official.dto.UPPayOrderResponse;
import com.valrovan.official.dto.WebOrderResponse;
import com.valrovan.official.exception.ValroVanException;
import com.valrovan.official.oknet.OkHttpAsyncTask;
import com.valrovan.official.rx.IResponse;
import com.valrovan.official.vo.PayChannel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付逻辑：金额校验、获取支付渠道、下单（金额单位为分）
 */
public class PayManager {

    private static PayManager sInstance;

    public static synchronized PayManager getInstance() {
        if (sInstance == null) {
            sInstance = new PayManager();
        }
        return sInstance;
    }

    /**
     * 校验元金额（大于0，最多两位小数）
     * @return (true, 分金额) 或 (false, 提示文字)
     */
    public Pair<Boolean, String> checkMoneyValid(String money) {
        // The second element is a string in both cases, so callers must check the Boolean before
        // parsing it as fen.
        BigDecimal yuan;
        try {
            // A null money throws NullPointerException and a non-number throws
            // NumberFormatException; both are RuntimeExceptions, so both give the invalid-amount
            // message. Exponent forms such as "1e2" are accepted as 100.
            yuan = new BigDecimal(money.trim());
        } catch (RuntimeException e) {
            return new Pair<Boolean, String>(false, Constant.Message.PAY_AMOUNT_INVALID);
        }
        // Zero, including "0.00", is rejected together with negatives.
        if (yuan.signum() <= 0) {
            return new Pair<Boolean, String>(false, Constant.Message.PAY_AMOUNT_NEGATIVE);
        }
        try {
            // movePointRight(2) turns yuan into fen, and longValueExact throws if a fraction
            // remains or the value does not fit in a long. Examples: "12.3" gives 1230; "0.001"
            // becomes 0.1 fen and is rejected.
            return new Pair<Boolean, String>(true, String.valueOf(yuan.movePointRight(2).longValueExact()));
        } catch (ArithmeticException e) {
            //超过两位小数或超出范围
            return new Pair<Boolean, String>(false, Constant.Message.PAY_AMOUNT_INVALID);
        }
    }

    /**
     * amount is in fen, for example the value checkMoneyValid returns.
     */
    public void getPayChannelList(final Context context, long amount, final IResponse<PayChannel> response) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("amount", String.valueOf(amount));
        new OkHttpAsyncTask<PayChannelListResponse>(new IResponse<PayChannelListResponse>() {
            @Override
            public void onStart() {
                response.onStart();
            }

            @Override
            public void onComplete(PayChannelListResponse result) {
                // The reply is converted with the caller's context; parse errors in
                // PayChannel.parse are not caught here.
                response.onComplete(PayChannel.parse(context, result));
            }

            @Override
            public void onError(ValroVanException e) {
                response.onError(e);
            }
        }, PayChannelListResponse.class, context).execute(Constant.Api.PAY_CHANNEL_LIST, params);
    }

    /**
     * Web orders use WEB_PAY and return a url; the two SDK orders below post the same parameters
     * to SDK_PAY.
     */
    public void doWebOrderRequest(Context context, String orderId, String goodName, long amount, String payIdentify,
                                  String serverNo, String roleId, String roleName, String level, String extension,
                                  IResponse<WebOrderResponse> response) {
        new OkHttpAsyncTask<WebOrderResponse>(response, WebOrderResponse.class, context).execute(Constant.Api.WEB_PAY,
                orderParams(orderId, goodName, amount, payIdentify, serverNo, roleId, roleName, level, extension));
    }

    public void doUPPayOrderRequest(Context context, String orderId, String goodName, long amount, String payIdentify,
                                    String serverNo, String roleId, String roleName, String level, String extension,
                                    IResponse<UPPayOrderResponse> response) {
        // The same endpoint and parameters as doAliPayOrderRequest; only the class Gson fills
        // differs.
        new OkHttpAsyncTask<UPPayOrderResponse>(response, UPPayOrderResponse.class, context).execute(Constant.Api.SDK_PAY,
                orderParams(orderId, goodName, amount, payIdentify, serverNo, roleId, roleName, level, extension));
    }

    public void doAliPayOrderRequest(Context context, String orderId, String goodName, long amount, String payIdentify,
                                     String serverNo, String roleId, String roleName, String level, String extension,
                                     IResponse<APOrderResponse> response) {
        new OkHttpAsyncTask<APOrderResponse>(response, APOrderResponse.class, context).execute(Constant.Api.SDK_PAY,
                orderParams(orderId, goodName, amount, payIdentify, serverNo, roleId, roleName, level, extension));
    }

    /**
     * Shared by all three order requests, so every key is always present.
     */
    private static Map<String, String> orderParams(String orderId, String goodName, long amount, String payIdentify,
                                                   String serverNo, String roleId, String roleName, String level,
                                                   String extension) {
        Map<String, String> params = new HashMap<String, String>();
        // Null arguments are sent as empty strings rather than dropped.
        params.put("order_id", nonNull(orderId));
        params.put("good_name", nonNull(goodName));
        // Fen as a plain integer, for example 1230 for 12.30 yuan.
        params.put("amount", String.valueOf(amount));
        params.put("pay_identify", nonNull(payIdentify));
        params.put("server_no", nonNull(serverNo));
        params.put("role_id", nonNull(roleId));
        params.put("role_name", nonNull(roleName));
        params.put("role_level", nonNull(level));
        params.put("extension", nonNull(extension));
        // With no user set, union_uid is sent empty; a user whose union_uid is null also gives an
        // empty string.
        params.put("union_uid", ValroVanContext.currentUser == null ? "" : nonNull(ValroVanContext.currentUser.getUnion_uid()));
        return params;
    }

    /**
     * Maps only null to "", so empty strings pass through unchanged.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}

/*
 * Runs one Alipay client payment per doPay call. It builds the quoted key=value order string,
 * signs it with the RSA private key held by the instance, and hands the signed string to PayTask
 * on a worker thread. The resultStatus in PayTask's reply is read back on the UI thread. Success
 * reports a PayResult and any other status reports a failure through CallbackHelper. Every
 * outcome, including a signing error, finishes the activity given to newInstance.
 */
package com.valrovan.official.sdkpay;

import android.app.Activity;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.util.ResourcesUtil;
import com.valrovan.official.vo.PayChannel;
import com.valrovan.official.vo.PayResult;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝客户端支付：拼接订单、用服务端下发的私钥签名（SHA1withRSA，PKCS8），调用支付客户端并回调结果
 */
public class APAssist {

    /**
     * Captures the word characters between the braces after resultStatus=, so for a reply
     * containing resultStatus={9000}; the group is 9000.
     */
    private static final Pattern RESULT_STATUS = Pattern.compile("resultStatus=\\{(\\w*)\\}");

    private final Activity mActivity;
    private final String mPartner;
    private final String mSellerEmail;
    private final String mPrivateKey;
    private final String mNotifyUrl;
    private final String mCallbackUrl;

    private APAssist(Activity activity, String partner, String seller_email, String private_key,
                     String notify_url, String callback_url) {
        mActivity = activity;
        mPartner = partner;
        mSellerEmail = seller_email;
        mPrivateKey = private_key;
        mNotifyUrl = notify_url;
        mCallbackUrl = callback_url;
    }

    public static APAssist newInstance(Activity activity, String partner, String seller_email, String private_key,
                                       String notify_url, String callback_url) {
        return new APAssist(activity, partner, seller_email, private_key, notify_url, callback_url);
    }

    /**
     * @param amount 金额（分）
     */
    public void doPay(String orderId, String goodName, String body, final long amount) {
        final String payInfo;
        try {
            String orderInfo = getOrderInfo(orderId, goodName, body, amount);
            // Only orderInfo is signed, and sign and sign_type are appended after signing. The
            // Base64 signature is URL-encoded because it can contain +, / and = characters.
            payInfo = orderInfo + "&sign=\"" + URLEncoder.encode(sign(orderInfo), "UTF-8") + "\"&sign_type=\"RSA\"";
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while building or signing, such as a key that does not decode into a valid
            // PKCS8 key, is reported as code -106 before any thread starts.
            fail(-106, "ln4_py_call_fail");
            return;
        }
        //支付客户端会阻塞，放到子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // pay blocks until the client returns. A null reply is matched as if it held no
                // status, so it ends in the generic failure branch.
                String result = new PayTask(mActivity).pay(payInfo, true);
                Matcher m = RESULT_STATUS.matcher(result == null ? "" : result);
                final String status = m.find() ? m.group(1) : "";
                // The callbacks and finish run on the UI thread. Status 9000 reports success, 6001
                // reports cancel code -102, and any other status or no match reports -106.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("9000".equals(status)) {
                            PayResult payResult = new PayResult();
                            payResult.setAmount(amount);
                            payResult.setPayIdentify(PayChannel.PAY_TYPE_ALIPAY);
                            CallbackHelper.onChargeSuccess(payResult);
                            mActivity.finish();
                        } else if ("6001".equals(status)) {
                            fail(-102, "ln4_py_cancel");
                        } else {
                            fail(-106, "ln4_py_fail");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Resolves the message by resource name, reports the failure code with it, and closes the
     * activity.
     */
    private void fail(int code, String text) {
        CallbackHelper.onChargeFailure(code, mActivity.getString(ResourcesUtil.getInstance(mActivity).getString(text)));
        mActivity.finish();
    }

    private String getOrderInfo(String orderId, String goodName, String body, long amount) {
        // The amount in cents becomes a two-decimal string, e.g. 1234 gives 12.34 and 5 gives
        // 0.05. All values are inserted unescaped inside double quotes.
        return "partner=\"" + mPartner + "\""
                + "&seller_id=\"" + mSellerEmail + "\""
                + "&out_trade_no=\"" + orderId + "\""
                + "&subject=\"" + goodName + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + String.format(Locale.US, "%d.%02d", amount / 100, amount % 100) + "\""
                + "&notify_url=\"" + mNotifyUrl + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\""
                + "&return_url=\"" + mCallbackUrl + "\"";
    }

    private String sign(String content) throws Exception {
        // Strips PEM BEGIN/END lines and all whitespace, so either a PEM block or bare Base64
        // decodes into the key spec.
        String pem = mPrivateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(content.getBytes("UTF-8"));
        // NO_WRAP keeps the signature on one line so it stays a single form value.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}

/*
 * Turns a payment channel list response into a client-side model. parse copies the coin amounts,
 * coin text and tips from the response data, then builds one ChannelInfo per payment entry. For
 * each entry it turns the SDK flag into a boolean and looks up an icon drawable id through
 * ResourcesUtil. Fields are assigned only inside parse, so callers can only read the result.
 */
package com.valrovan.official.vo;

import android.content.Context;

import com.valrovan.official.dto.PayChannelListResponse;
import com.valrovan.official.util.ResourcesUtil;

import java.util.ArrayList;
import java.util.List;

public class PayChannel {
	public static final String PAY_TYPE_WECHAT = "weixin";
	public static final String PAY_TYPE_ALIPAY = "alipay";
	public static final String PAY_TYPE_YEEPAY = "yeepay";
	public static final String PAY_TYPE_UPACP = "upacp";

    private int lnCoin;
    private int lnGive;
    private String lnCoinText;
    private String lnTips;
    /**
     * Stays null when the response carries no payment list, so callers must null-check before
     * iterating.
     */
    private List<ChannelInfo> channelList;

    /**
     * One payable channel, filled only by parse; an instance built any other way keeps null
     * strings, false and zero.
     */
    public static class ChannelInfo {
        private String name;
        private String identify;
        private String clientIdentify;
        private String remarks;
        private boolean sdk;
        private int iconResId;

        public String getName() {
            return name;
        }

        public String getIdentify() {
            return identify;
        }

        public String getClientIdentify() {
            return clientIdentify;
        }

        public String getRemarks() {
            return remarks;
        }

        public boolean isSdk() {
            return sdk;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    public int getLnCoin() {
        return lnCoin;
    }

    public int getLnGive() {
        return lnGive;
    }

    public String getLnCoinText() {
        return lnCoinText;
    }

    public String getLnTips() {
        return lnTips;
    }

    public List<ChannelInfo> getChannelList() {
        return channelList;
    }

    /**
     * payChannelRsp and its data must be non-null, since every field is read through data.
     */
    public static PayChannel parse(Context context, PayChannelListResponse payChannelRsp) {
        ResourcesUtil res = ResourcesUtil.getInstance(context);
        PayChannel channel = new PayChannel();
        channel.lnCoin = payChannelRsp.data.ln_coin;
        channel.lnGive = payChannelRsp.data.ln_give;
        channel.lnCoinText = payChannelRsp.data.ln_coin_text;
        channel.lnTips = payChannelRsp.data.ln_tips;
        if (payChannelRsp.data.payment != null) {
            // Sized to the payment count because exactly one ChannelInfo is added per entry, in
            // response order.
            channel.channelList = new ArrayList<ChannelInfo>(payChannelRsp.data.payment.size());
            for (int i = 0, size = payChannelRsp.data.payment.size(); i < size; i++) {
                ChannelInfo payChannel = new ChannelInfo();
                PayChannelListResponse.Payment channelData = payChannelRsp.data.payment.get(i);
                payChannel.identify = channelData.identify;
                payChannel.clientIdentify = channelData.client_identify;
                // Only the exact string "1" marks an SDK channel; null, "0" or "true" all give
                // false.
                payChannel.sdk = "1".equals(channelData.is_sdk);
                payChannel.name = channelData.name;
                payChannel.remarks = channelData.remarks;
                // The icon name is the prefix plus the first character of identify, so identify
                // "alipay" looks up "ln4_py_a". identify must be non-empty or substring throws.
                payChannel.iconResId = res.getDrawable("ln4_py_" + channelData.identify.substring(0, 1));
                channel.channelList.add(payChannel);
            }
        }
        return channel;
    }

}

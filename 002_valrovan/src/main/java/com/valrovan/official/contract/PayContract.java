/*
 * Contract between the pay screen and the pay logic. The Presenter looks up pay channels for an
 * amount of money and places web, UPPay or AliPay orders. The View is called back with coin info,
 * channel lists, the data each kind of placed order needs to start payment, notices, errors and
 * exit.
 */
package com.valrovan.official.contract;

import com.valrovan.official.vo.PayChannel;

import java.util.List;

/**
 * 支付界面与支付逻辑之间的约定
 */
public interface PayContract {

    interface View {
        void onGetCoinInfo(PayChannel channelInfo);

        void onGetChannelList(long amount, List<PayChannel.ChannelInfo> channel);

        void onPlaceWebOrderSucc(String payUrl, long amount, String payIdentify);

        void onPlaceUPPayOrderSucc(String tn, String serverMode, long amount, String payIdentify);

        void onPlaceAliPayOrderSucc(String orderId, String partner, String seller_email, String private_key,
                                    String notify_url, String callback_url, long amount, String payIdentify);

        void onShowNotice(String notice);

        void showError(String message);

        void exit();
    }

    /**
     * The three order methods take the same parameter list: order id, goods name, amount, pay
     * identify, server number, role id, role name, level and extension.
     */
    interface Presenter {
        void getPayChannelList(String money);

        void placeWebOrder(String orderId, String goodName, long amount, String payIdentify, String serverNo,
                           String roleId, String roleName, String level, String extension);

        void placeUPPayOrder(String orderId, String goodName, long amount, String payIdentify, String serverNo,
                             String roleId, String roleName, String level, String extension);

        void placeAliPayOrder(String orderId, String goodName, long amount, String payIdentify, String serverNo,
                              String roleId, String roleName, String level, String extension);
    }
}

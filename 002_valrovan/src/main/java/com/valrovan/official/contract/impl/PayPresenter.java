/*
 * Drives the payment screen through PayManager. getPayChannelList first checks whether payment is
 * enabled and whether the amount is valid, then loads the channels for that amount. The three
 * place*Order methods send the same order fields to PayManager and give the view the data each
 * channel needs: a URL, a tn plus server mode, or the Alipay parameters. Every failure goes to the
 * view through showError.
 */
package com.valrovan.official.contract.impl;

import android.content.Context;
import android.util.Pair;

import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.contract.PayContract;
import com.valrovan.official.dto.APOrderResponse;
import com.valrovan.official.dto.UPPayOrderResponse;
import com.valrovan.official.dto.WebOrderResponse;
import com.valrovan.official.exception.ValroVanException;
import com.valrovan.official.logic.PayManager;
import com.valrovan.official.rx.IResponse;
import com.valrovan.official.util.MCrypt;
import com.valrovan.official.util.ResourcesUtil;
import com.valrovan.official.vo.PayChannel;

public class PayPresenter implements PayContract.Presenter {

    private PayContract.View mPayChannelView;
    private PayManager mPayManager;
    private Context mContext;

    public PayPresenter(Context context, PayContract.View payView) {
        this.mContext = context;
        this.mPayManager = PayManager.getInstance();
        this.mPayChannelView = payView;
    }


    @Override
    public void getPayChannelList(String money) {
        // The pay switch is checked only after a successful init; if init has not succeeded, the
        // code skips this notice and goes on to check the amount.
        if (ValroVanContext.isInitSucc()&&!ValroVanContext.initResultBean.is_pay) {
            mPayChannelView.onShowNotice(ValroVanContext.initResultBean.pay_notice);
            return ;
        }
        // When rsl.first is true, rsl.second holds the amount text, which is parsed as a long for
        // both the request and the view. When it is false, rsl.second is the message shown to the
        // user.
        Pair<Boolean, String> rsl = mPayManager.checkMoneyValid(money);
        if (rsl.first) {
            mPayManager.getPayChannelList(mContext, Long.parseLong(rsl.second), new IResponse<PayChannel>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onError(ValroVanException e) {
                    // A failed channel fetch shows the error and then closes the view through
                    // exit, unlike the order methods, which only show the error.
                    mPayChannelView.showError(e.getMessage());
                    mPayChannelView.exit();
                }

                @Override
                public void onComplete(PayChannel payChannel) {
                    // Coin info goes to the view before the channel list, which gets the amount
                    // parsed again from rsl.second.
                    mPayChannelView.onGetCoinInfo(payChannel);
                    mPayChannelView.onGetChannelList(Long.parseLong(rsl.second), payChannel.getChannelList());
                }
            });
        } else {
            mPayChannelView.showError(rsl.second);
        }
    }

    @Override
    public void placeWebOrder(String orderId, String goodName, long amount, String payIdentify, String serverNo, String roleId, String roleName, String level, String extension) {
        // Gives the view the returned web URL, along with the amount and payIdentify passed to
        // this method.
        mPayManager.doWebOrderRequest(mContext, orderId, goodName, amount, payIdentify, serverNo, roleId, roleName, level, extension, new IResponse<WebOrderResponse>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(WebOrderResponse response) {
                mPayChannelView.onPlaceWebOrderSucc(response.data.getUrl(), amount, payIdentify);
            }

            @Override
            public void onError(ValroVanException e) {
                mPayChannelView.showError(e.getMessage());
            }
        });
    }

    @Override
    public void placeUPPayOrder(String orderId, String goodName, long amount, String payIdentify, String serverNo, String roleId, String roleName, String level, String extension) {
        // Gives the view the returned tn and server mode, along with the amount and payIdentify
        // passed to this method.
        mPayManager.doUPPayOrderRequest(mContext, orderId, goodName, amount, payIdentify, serverNo, roleId, roleName, level, extension, new IResponse<UPPayOrderResponse>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onError(ValroVanException e) {
                mPayChannelView.showError(e.getMessage());
            }

            @Override
            public void onComplete(UPPayOrderResponse response) {
                mPayChannelView.onPlaceUPPayOrderSucc(response.data.getTn(), response.data.getServerMode(), amount,payIdentify);
            }
        });
    }

    @Override
    public void placeAliPayOrder(String orderId, String goodName, long amount, String payIdentify, String serverNo, String roleId, String roleName, String level, String extension) {
        mPayManager.doAliPayOrderRequest(mContext, orderId, goodName, amount, payIdentify, serverNo, roleId, roleName, level, extension, new IResponse<APOrderResponse>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(APOrderResponse response) {
                // Partner, seller email and private key arrive encrypted and go through
                // MCrypt.decrypt before reaching the view. Any exception in this block, including
                // a decrypt failure, is caught and shown as the localized "ln4_py_call_fail"
                // message instead.
                try {
                    mPayChannelView.onPlaceAliPayOrderSucc(
                            response.data.getOrder_id(),
                            MCrypt.decrypt(response.data.getPartner()),
                            MCrypt.decrypt(response.data.getSeller_email()),
                            MCrypt.decrypt(response.data.getPrivate_key()),
                            response.data.getNotify_url(),
                            response.data.getCallback_url(),
                            amount,
                            payIdentify
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    mPayChannelView.showError(mContext.getString(ResourcesUtil.getInstance(mContext).getString("ln4_py_call_fail")));
                }
            }

            @Override
            public void onError(ValroVanException e) {
                mPayChannelView.showError(e.getMessage());
            }
        });
    }
}

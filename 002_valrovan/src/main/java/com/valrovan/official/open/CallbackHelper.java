/*
 * Static holder for the host app's login and payment listeners, through which SDK code reports
 * results. Each setter overwrites the previous listener. Passing null stops delivery, since every
 * dispatch method checks for null. OnInitListener and OnExitListener are declared here, but no
 * field in this class stores them.
 */
package com.valrovan.official.open;

import com.valrovan.official.util.LogUtil;
import com.valrovan.official.vo.PayResult;

/**
 * 官方SDK回调管理：登录与支付监听各保存一个，后设置的替换先设置的；未设置时回调被丢弃
 */
public class CallbackHelper {

    private static final String TAG = CallbackHelper.class.getSimpleName();

    /**
     * Shared by every dispatch method below; static, so it lives as long as the class is loaded.
     */
    private static OnUserListener onUserListener;

    private static OnChargeListener onChargeListener;

    public static void setOnUserListener(OnUserListener listener) {
        onUserListener = listener;
    }

    public static void setOnChargeListener(OnChargeListener listener) {
        onChargeListener = listener;
    }

    //登录成功回调
    public static void onLoginSuccess(String account, String union_uid, String login_token) {
        if (onUserListener != null) {
            // The log line includes the account and union_uid but not the token.
            LogUtil.i(TAG, "onLoginSuccess, account = " + account + ", union_uid = " + union_uid);
            onUserListener.onLoginSuccess(account, union_uid, login_token);
        }
    }

    //登录失败回调
    public static void onLoginFailure(int code, String msg) {
        if (onUserListener != null) {
            onUserListener.onLoginFailure(code, msg);
        }
    }

    //退出登录回调
    public static void onLogoutSuccess() {
        if (onUserListener != null) {
            onUserListener.onLogout();
        }
    }

    //充值成功回调
    public static void onChargeSuccess(PayResult result) {
        if (onChargeListener != null) {
            onChargeListener.onSuccess(result);
        }
    }

    //充值失败回调
    public static void onChargeFailure(int code, String msg) {
        if (onChargeListener != null) {
            onChargeListener.onFailure(code, msg);
        }
    }

    /**
     * 初始化回调
     */
    public interface OnInitListener {
        /**
         * No field in this class holds an OnInitListener; it is only declared here.
         */
        void onSuccess();

        void onFailure(int code, String msg);
    }

    /**
     * 用户中心回调
     */
    public interface OnUserListener {
        void onLoginSuccess(String account, String union_uid, String login_token);

        void onLoginFailure(int code, String msg);

        void onLogout();
    }

    /**
     * 充值回调
     */
    public interface OnChargeListener {
        void onSuccess(PayResult result);

        void onFailure(int code, String msg);
    }

    /**
     * 退出回调
     */
    public interface OnExitListener {
        /**
         * Like OnInitListener, this type is not stored or dispatched by this class.
         */
        void onGameExit();

        void onChannelExit();
    }
}

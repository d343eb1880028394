/*
 * Holds static listeners set by the game and forwards SDK events to them. Login success, login
 * failure and logout go to the user listener, and compatCallback packs a channel call into JSON
 * for the compat listener. Each forwarding method does nothing when its listener is unset. The
 * charge, init and exit listener interfaces are declared here, but no field of this class stores
 * them.
 */
package com.valrovan.sdk.open;

import com.valrovan.sdk.util.LogUtil;
import com.valrovan.sdk.vo.PayResult;

import org.json.JSONObject;

/**
 * 回调接口管理
 */
public class CallbackHandler {

    private static final String TAG = CallbackHandler.class.getSimpleName();

    /**
     * Set by setOnUserListener; it stays null until then, and a later call replaces it.
     */
    private static OnUserListener onUserListener;

    private static ValroVanCompatListener compatListener;

    //登录成功回调
    public static void onLoginSuccess(String account, String unionUid, String login_token) {
        if (onUserListener != null) {
            // Logs the account and uuid, but for the token only whether one is present, masking
            // its value.
            LogUtil.i(TAG, "onLoginSuccess, account = " + account + ", uuid = " + unionUid + ", login_token = "
                    + (login_token != null ? "***" : null));
            onUserListener.onLoginSuccess(account, unionUid, login_token);
        }
    }

    //登录失败回调
    public static void onLoginFailure(int errorCode, String errorMsg) {
        if (onUserListener != null) {
            onUserListener.onLoginFailure(errorCode, errorMsg);
        }
    }

    //退出登录回调
    public static void onLogoutSuccess() {
        if (onUserListener != null) {
            onUserListener.onLogout();
        }
    }


    /**
     * Wraps the arguments as a JSON string with keys channel, interface, methodName and data, and
     * returns the listener's result. Returns null when no compat listener is set, or when building
     * the JSON or the listener throws.
     */
    public static Object compatCallback(String channel, String interfaceClass, String methodName, JSONObject params) {
        if (compatListener != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("channel", channel);
                json.put("interface", interfaceClass);
                json.put("methodName", methodName);
                json.put("data", params);
                return compatListener.callback(json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 充值处理回调
     */
    public interface OnChargeListener {

        /**
         * 充值成功回调
         *
         * @param result 充值结果
         */
        void onSuccess(PayResult result);

        /**
         * 充值失败回调
         *
         * @param errorCode 充值失败错误码
         * @param errorMsg  充值错误提示
         */
        void onFailure(int errorCode, String errorMsg);
    }

    /**
     * 用户中心回调
     */
    public interface OnUserListener {
        /**
         * 登录成功回调
         *
         * @param accountId      登录账号
         * @param uuid           登录UUID
         * @param login_token    登录token
         */
        void onLoginSuccess(String accountId, String uuid, String login_token);

        /**
         * 登录失败回调
         */
        void onLoginFailure(int errorCode, String errorMsg);

        /**
         * 用户注销
         */
        void onLogout();
    }

    /**
     * 渠道初始化回调
     */
    public interface OnInitListener {
        /**
         * 渠道初始化成功回调
         */
        void onSuccess();

        /**
         * 渠道初始化失败
         */
        void onFailure(int errorCode, String errorMsg);
    }

    /**
     * Receives the JSON string built by compatCallback and may return any object, which is handed
     * back to compatCallback's caller.
     */
    public interface ValroVanCompatListener {

        Object callback(String extraData);
    }

    /**
     * 退出、重新登录监听回调
     */
    public interface OnExitListener {

        /**
         * 游戏退出
         */
        void onGameExit();

        /**
         * 渠道退出
         */
        void onChannelExit();

    }

    public static void setOnUserListener(OnUserListener onUserListener) {
        CallbackHandler.onUserListener = onUserListener;
    }

    /**
     * Passing null makes compatCallback return null again.
     */
    public static void setCompatListener(ValroVanCompatListener compatListener) {
        CallbackHandler.compatListener = compatListener;
    }
}

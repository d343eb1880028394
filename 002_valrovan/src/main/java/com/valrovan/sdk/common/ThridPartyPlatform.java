/*
 * Abstract channel adapter: subclasses implement init, login, payment and the activity lifecycle
 * hooks. The shared doFusionSdkLogin turns the channel's login result into a fusion server login.
 * That path runs getLoginParam, then NetMsgHandler.createLoginRequest, then an OkHttpAsyncTask. It
 * ends in a CallbackHandler login success or failure on the main thread.
 */
package com.valrovan.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.valrovan.sdk.dto.BaseRequest;
import com.valrovan.sdk.dto.LoginResponse;
import com.valrovan.sdk.exception.ValroVanFusionException;
import com.valrovan.sdk.oknet.NetMsgHandler;
import com.valrovan.sdk.oknet.OkHttpAsyncTask;
import com.valrovan.sdk.open.CallbackHandler;
import com.valrovan.sdk.open.SDKErrorCode;
import com.valrovan.sdk.vo.GameRoleBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;

/**
 * 渠道平台基类：ValroVanSdk 把游戏的调用交给它的一个子类
 */
public abstract class ThridPartyPlatform {

    public abstract void init(Activity context, Properties properties, CallbackHandler.OnInitListener initListener);

    public abstract void login(Activity context);

    public abstract void logout(Activity context);

    public abstract void exit(Activity context, CallbackHandler.OnExitListener onExitListener);

    public abstract void setRoleData(Context context, GameRoleBean gameRoleBean);

    public abstract void onCreate(Activity context);

    public abstract void onStart(Activity context);

    public abstract void onRestart(Activity context);

    public abstract void onResume(Activity context);

    public abstract void onPause(Activity context);

    public abstract void onStop(Activity context);

    public abstract void onDestroy(Activity context);

    public abstract void onNewIntent(Intent intent);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 渠道登录结果转成融合登录接口的参数
     */
    protected abstract JSONObject getLoginParam(String... loginParams) throws JSONException;

    /**
     * 用融合服务器的订单（order_id、gold、ext）和游戏的 cp_* 值发起渠道支付
     */
    public abstract void parseOrderAndPay(Context context, JsonObject jsonObj, CallbackHandler.OnChargeListener onChargeListener);

    /**
     * 渠道登录成功后到融合服务器登录（Constant.Api.LOGIN），结果交给游戏：融合服务器返回的用户，
     * 或 LOGIN_ERROR / Message.PLATFORM_LOGIN_FAIL。
     */
    public void doFusionSdkLogin(Activity activity, String... loginParams) {
        // A JSONException from getLoginParam, or from reading its values, is reported as a
        // platform login failure without any network call.
        BaseRequest request;
        try {
            request = NetMsgHandler.createLoginRequest(getLoginParam(loginParams));
        } catch (JSONException e) {
            e.printStackTrace();
            CallbackHandler.onLoginFailure(SDKErrorCode.LOGIN_ERROR, Constant.Message.PLATFORM_LOGIN_FAIL);
            return;
        }
        OkHttpAsyncTask<LoginResponse> task = new OkHttpAsyncTask<LoginResponse>(new IResponse<LoginResponse>() {
            @Override
            public void onStart() {
                // 加载框由任务自己显示
            }

            @Override
            public void onComplete(LoginResponse rsp) {
                // A reply without data or without union_uid counts as a failure, because the user
                // id is needed below.
                if (rsp.data == null || rsp.data.union_uid == null) {
                    CallbackHandler.onLoginFailure(SDKErrorCode.LOGIN_ERROR, Constant.Message.PLATFORM_LOGIN_FAIL);
                    return;
                }
                // The fusion user id is stored before the game is notified, so code run from the
                // success callback already sees it.
                FusionSdkContext.curUserId = rsp.data.union_uid;
                CallbackHandler.onLoginSuccess(rsp.data.account, rsp.data.union_uid, rsp.data.login_token);
            }

            @Override
            public void onError(ValroVanFusionException e) {
                // Network, parse and cancel errors all map to the same LOGIN_ERROR code, and the
                // specific cause is not passed on.
                CallbackHandler.onLoginFailure(SDKErrorCode.LOGIN_ERROR, Constant.Message.PLATFORM_LOGIN_FAIL);
            }
        }, LoginResponse.class, activity);
        // The back key cannot dismiss the loading dialog here, so the user cannot cancel the login
        // request.
        task.setCancelAble(false);
        task.execute(request);
    }
}

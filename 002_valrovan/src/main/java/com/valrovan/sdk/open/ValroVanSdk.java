/*
 * Static entry point the game calls for init, login, pay, exit and Activity lifecycle events. init
 * loads channel settings into FusionSdkContext and asks the fusion server to initialize. Only when
 * that answer has data does it create the ValroVanPlatform, initialize it and then check for
 * updates. Later calls go through the platform field. While it is null, login and pay report
 * NOT_INIT, exit ends the game at once and the rest do nothing. pay first creates an order on the
 * fusion server and hands the enriched order to the platform.
 */
package com.valrovan.sdk.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.common.FusionSdkContext;
import com.valrovan.sdk.common.IResponse;
import com.valrovan.sdk.common.ThridPartyPlatform;
import com.valrovan.sdk.dto.InitResponse;
import com.valrovan.sdk.dto.OrderResponse;
import com.valrovan.sdk.exception.ValroVanFusionException;
import com.valrovan.sdk.logic.AppUpdateManager;
import com.valrovan.sdk.oknet.NetMsgHandler;
import com.valrovan.sdk.oknet.OkHttpAsyncTask;
import com.valrovan.sdk.platform.ValroVanPlatform;
import com.valrovan.sdk.util.LogUtil;
import com.valrovan.sdk.vo.GameRoleBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 游戏接入融合SDK的入口。init 之后的调用交给 init 创建的渠道平台（ValroVanPlatform）；
 * 登录、注销结果经 CallbackHandler.setOnUserListener 设置的监听返回给游戏。
 */
public class ValroVanSdk {

    private static final String TAG = ValroVanSdk.class.getSimpleName();

    // APK注释中带融合版本号（重新打包的渠道包）时为true，登录先经过融合服务器
    public static boolean isRepackage = false;

    /**
     * Created once in the init answer and reused by later init calls; nothing here resets it to
     * null.
     */
    private static ThridPartyPlatform platform;

    /**
     * 读取 assets/channel.properties 后初始化
     */
    public static void init(Activity activity, CallbackHandler.OnInitListener listener) {
        Properties properties = new Properties();
        try {
            InputStream is = activity.getAssets().open("channel.properties");
            properties.load(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Messages are loaded here as well because this path returns before reaching the other
            // overload, which loads them.
            Constant.Message.init(activity);
            listener.onFailure(SDKErrorCode.CANT_READ_PROPERTIES, Constant.Message.PLATFORM_INIT_FAIL);
            return;
        }
        init(activity, properties, listener);
    }

    /**
     * 按配置初始化：融合服务器初始化成功后再初始化渠道平台，之后检测更新
     */
    static void init(final Activity activity, final Properties properties, final CallbackHandler.OnInitListener listener) {
        // The application context is stored rather than the Activity; host falls back to "cn" and
        // language to "" when their keys are missing.
        FusionSdkContext.initContext = activity.getApplicationContext();
        FusionSdkContext.host = properties.getProperty("ln_host", "cn");
        FusionSdkContext.language = properties.getProperty("ln_lang", "");
        Constant.Message.init(activity);
        FusionSdkContext.fusionAppId = properties.getProperty("ln_appid");
        FusionSdkContext.fusionAppKey = properties.getProperty("ln_appkey");
        // A missing or empty ln_appid ends init before any request is sent; ln_appkey is not
        // checked.
        if (TextUtils.isEmpty(FusionSdkContext.fusionAppId)) {
            LogUtil.e(TAG, Constant.Message.INIT_NO_APPID_TIPS);
            listener.onFailure(SDKErrorCode.THIRD_PROPERTIES_MISS, Constant.Message.INIT_NO_APPID);
            return;
        }
        String fusionVer = FusionVerReader.getFusionVerFromComment(activity, null);
        // Recomputed on every init; fusionVer is only written when a version was found, so an
        // earlier value otherwise stays.
        isRepackage = !TextUtils.isEmpty(fusionVer);
        if (isRepackage) {
            FusionSdkContext.fusionVer = fusionVer;
        }

        OkHttpAsyncTask<InitResponse> initTask = new OkHttpAsyncTask<InitResponse>(new IResponse<InitResponse>() {
            @Override
            public void onStart() {
                // 加载框由任务自己显示
            }

            @Override
            public void onComplete(InitResponse rsp) {
                // A server answer without data counts as a parse error, and no platform is
                // created.
                if (rsp.data == null) {
                    listener.onFailure(SDKErrorCode.JSON_DATA_ERR, Constant.Message.HTTP_PARSE_ERROR);
                    return;
                }
                FusionSdkContext.initResult = rsp.data;
                // A second init reuses the existing platform and initializes it again.
                if (platform == null) {
                    platform = new ValroVanPlatform();
                }
                platform.init(activity, properties, new CallbackHandler.OnInitListener() {
                    @Override
                    public void onSuccess() {
                        // The game hears of success before the update check starts.
                        listener.onSuccess();
                        AppUpdateManager.getInstance().checkUpdate(activity);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMsg) {
                        listener.onFailure(errorCode, errorMsg);
                    }
                });
            }

            @Override
            public void onError(ValroVanFusionException e) {
                // Unlike pay, the server's own message is passed on together with its code.
                listener.onFailure(e.getErrorCode(), e.getMessage());
            }
        }, InitResponse.class, activity);
        initTask.setCancelAble(false);
        initTask.execute(NetMsgHandler.createInitRequest());
    }

    public static void login(Activity activity) {
        if (platform == null) {
            // Reported through CallbackHandler's login listener, since login takes no listener of
            // its own.
            CallbackHandler.onLoginFailure(SDKErrorCode.NOT_INIT, Constant.Message.PLATFORM_INIT_FAIL);
            return;
        }
        platform.login(activity);
    }

    public static void logout(Activity activity) {
        if (platform != null) {
            platform.logout(activity);
        }
    }

    /**
     * 未初始化时直接回调 onGameExit
     */
    public static void exit(Activity activity, CallbackHandler.OnExitListener listener) {
        if (platform != null) {
            platform.exit(activity, listener);
        } else if (listener != null) {
            listener.onGameExit();
        }
    }

    public static void setRoleData(Context context, GameRoleBean gameRoleBean) {
        if (platform != null) {
            platform.setRoleData(context, gameRoleBean);
        }
    }

    /**
     * 下单并支付：订单先发到融合服务器（Constant.Api.ORDER），其返回的 order_id、gold、ext
     * 与游戏的 cp_* 值一起交给渠道平台支付。
     *
     * @param amount 金额（分）
     * @param isFixed 金额是否固定（false 时支付界面可改数量）
     */
    public static void pay(final Activity activity, String cpOrderId, final String goodName, long amount,
                           final String serverNo, final String roleName, final String roleLevel, final boolean isFixed,
                           String extension, final CallbackHandler.OnChargeListener listener) {
        // Checked before any order request, so nothing is sent to the server.
        if (platform == null) {
            listener.onFailure(SDKErrorCode.NOT_INIT, Constant.Message.PLATFORM_INIT_FAIL);
            return;
        }
        OkHttpAsyncTask<OrderResponse> orderTask = new OkHttpAsyncTask<OrderResponse>(new IResponse<OrderResponse>() {
            @Override
            public void onStart() {
                // 加载框由任务自己显示
            }

            @Override
            public void onComplete(OrderResponse rsp) {
                JsonObject order = rsp.data;
                // order_id, gold and ext must all be present; a partial order fails with
                // ORDER_FAIL before the platform is called.
                if (order == null || !order.has("order_id") || !order.has("gold") || !order.has("ext")) {
                    listener.onFailure(SDKErrorCode.JSON_DATA_ERR, Constant.Message.ORDER_FAIL);
                    return;
                }
                // The game's values are added to the server's order object, with null strings
                // stored as "", so the platform reads everything from one JsonObject.
                order.addProperty("cp_goodName", nonNull(goodName));
                order.addProperty("cp_serverNo", nonNull(serverNo));
                order.addProperty("cp_roleName", nonNull(roleName));
                order.addProperty("cp_rolelevel", nonNull(roleLevel));
                order.addProperty("cp_isFixed", isFixed);
                platform.parseOrderAndPay(activity, order, listener);
            }

            @Override
            public void onError(ValroVanFusionException e) {
                // Only the error code is kept; the message is always ORDER_FAIL.
                listener.onFailure(e.getErrorCode(), Constant.Message.ORDER_FAIL);
            }
        }, OrderResponse.class, activity);
        // The request gets amount in fen and the raw arguments, nulls included; nonNull applies
        // only to the order object above.
        orderTask.execute(NetMsgHandler.createOrderRequest(cpOrderId, goodName, amount, serverNo, roleName,
                roleLevel, extension));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Each lifecycle hook is forwarded only once the platform exists; before init has answered,
     * these calls do nothing.
     */
    public static void onCreate(Activity activity) {
        if (platform != null) {
            platform.onCreate(activity);
        }
    }

    public static void onStart(Activity activity) {
        if (platform != null) {
            platform.onStart(activity);
        }
    }

    public static void onRestart(Activity activity) {
        if (platform != null) {
            platform.onRestart(activity);
        }
    }

    public static void onResume(Activity activity) {
        if (platform != null) {
            platform.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        if (platform != null) {
            platform.onPause(activity);
        }
    }

    public static void onStop(Activity activity) {
        if (platform != null) {
            platform.onStop(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        if (platform != null) {
            platform.onDestroy(activity);
        }
    }

    public static void onNewIntent(Intent intent) {
        if (platform != null) {
            platform.onNewIntent(intent);
        }
    }

    /**
     * Every result is forwarded unfiltered once the platform exists.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (platform != null) {
            platform.onActivityResult(requestCode, resultCode, data);
        }
    }
}

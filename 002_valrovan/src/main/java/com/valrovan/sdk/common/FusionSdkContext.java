/*
 * Process-wide static state shared across the SDK: the init context and result, app credentials,
 * channel and region, version strings, language, and the cached responses from the full and diff
 * update checks. Fields start null or false until some step writes them; AppUpdateManager reads
 * initResult and the cached update responses, and Constant.Api reads host.
 */
package com.valrovan.sdk.common;

import android.content.Context;

import com.valrovan.sdk.dto.CheckDiffUpdateResponse;
import com.valrovan.sdk.dto.CheckUpdateResponse;
import com.valrovan.sdk.vo.InitResult;

public class FusionSdkContext {

    // 初始化上下文
    public static Context initContext;

    // 初始化结果
    public static InitResult initResult;

    // 初始化app_id
    public static String fusionAppId;

    // 初始化app_key
    public static String fusionAppKey;

    // 初始化渠道ID
    public static String channel;

    // 用户渠道标志
    public static String source;

    // 支付是否强制默认平台支付
    public static boolean forceDefaultPlatformPay = false;

    // 当前登录游戏用户id
    public static String curUserId;

    // 服务器区域标识
    public static String host;

    // 官方版本号
    public static String lnVerOfficial;

    //融合SDK版本
    public static String fusionVer;

    // 子渠道版本号
    public static String lnVerChannel;

    // 融合SDK版本号
    public static String lnVerFusion;

    // 游戏版本号
    public static String lnVerGame;

    // 推送版本号
    public static String lnVerPush;

    public static String lnVerPackageTime;

    public static String lnVerPatchTime;

    // 广告SDK版本号
    public static String fusionAdVer;

    // 语言
    public static String language;


    public static CheckUpdateResponse checkUpdateRsp;

    public static CheckDiffUpdateResponse checkDiffUpdateRsp;

    /**
     * Initialization counts as successful once any InitResult is stored; its contents are not
     * checked here.
     */
    public static boolean isInitSucc() {
        return initResult != null;
    }
}

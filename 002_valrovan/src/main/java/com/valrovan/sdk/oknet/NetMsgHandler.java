/*
 * Builds form-encoded fusion server requests. Each factory fills an ordered parameter map and
 * passes it to formRequest. formRequest puts app_id, sdk_ver and fusion_ver first and wraps the
 * result in a BaseRequest whose body is encoded on demand. The common values are read from
 * FusionSdkContext when the request is built, not when it is sent.
 */
package com.valrovan.sdk.oknet;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.common.FusionSdkContext;
import com.valrovan.sdk.dto.BaseRequest;
import com.valrovan.sdk.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 融合服务器请求的构造。每个请求都带公共参数：app_id（ln_appid）、sdk_ver（Constant.SDK_VERSION），
 * 有融合版本时还带 fusion_ver。
 */
public class NetMsgHandler {

    /**
     * 初始化请求
     */
    public static BaseRequest createInitRequest() {
        // Initialization sends only the common parameters.
        return formRequest(Constant.Api.INIT, new LinkedHashMap<String, String>());
    }

    /**
     * 融合登录请求，参数为渠道登录结果（ThridPartyPlatform.getLoginParam）的每个键
     */
    public static BaseRequest createLoginRequest(JSONObject loginParam) throws JSONException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Keys keep the JSONObject's iteration order, and getString turns numbers and booleans
        // into their text form.
        Iterator<String> keys = loginParam.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.put(key, loginParam.getString(key));
        }
        return formRequest(Constant.Api.LOGIN, params);
    }

    /**
     * 下单请求，amount 单位为分
     */
    public static BaseRequest createOrderRequest(String cpOrderId, String goodName, long amount, String serverNo,
                                                 String roleName, String roleLevel, String extension) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("cp_order_id", cpOrderId);
        params.put("good_name", goodName);
        // The amount goes out as whole cents, e.g. 600 becomes the text 600.
        params.put("amount", String.valueOf(amount));
        params.put("server_no", serverNo);
        params.put("role_name", roleName);
        params.put("role_level", roleLevel);
        params.put("extension", extension);
        return formRequest(Constant.Api.ORDER, params);
    }

    /**
     * 整包更新检测请求：包名、版本号、版本名和网络类型
     */
    public static BaseRequest createAppUpdateCheckRequest(Context context, String netType) {
        Map<String, String> params = appVersionParams(context);
        params.put("net_type", netType);
        return formRequest(Constant.Api.CHECK_UPDATE, params);
    }

    /**
     * 增量更新检测请求：包名、版本号和版本名
     */
    public static BaseRequest createAppDiffUpdateCheckRequest(Context context) {
        return formRequest(Constant.Api.CHECK_UPDATE_DIFF, appVersionParams(context));
    }

    private static Map<String, String> appVersionParams(Context context) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("package_name", context.getPackageName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("version_code", String.valueOf(info.versionCode));
            params.put("version_name", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * 由接口路径和参数构造表单请求（加上公共参数），值为null的参数不发送
     */
    static BaseRequest formRequest(final String apiUrl, Map<String, String> params) {
        // Common parameters are inserted first. A caller key with the same name, e.g. app_id,
        // replaces the value but keeps the first position in the LinkedHashMap.
        final Map<String, String> form = new LinkedHashMap<String, String>();
        form.put("app_id", FusionSdkContext.fusionAppId);
        form.put("sdk_ver", Constant.SDK_VERSION);
        form.put("fusion_ver", FusionSdkContext.fusionVer);
        // putAll copies the entries, so later changes to the caller's map do not reach the
        // request.
        form.putAll(params);
        return new BaseRequest() {
            @Override
            public String getApiUrl() {
                return apiUrl;
            }

            @Override
            public String getHttpPostContent() {
                // The body is encoded anew from the captured map on each call.
                return StringUtils.toFormBody(form);
            }
        };
    }
}

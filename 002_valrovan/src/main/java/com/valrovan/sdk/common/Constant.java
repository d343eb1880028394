/*
 * Static configuration for the SDK: a debug flag, a version string, localized message strings,
 * relative API paths, server host lists and persistence names. A static initializer fills a
 * region-keyed map of Api.Host lists, and Api.getHosts picks one list on its first call from
 * FusionSdkContext.host, then keeps it for the life of the process. Message.init must run with a
 * Context before any Message field or SDK_VERSION is read, since all of them stay null until it
 * resolves them from the app's string resources. The Api and Persistence values are fixed strings
 * that never change at run time.
 */
package com.valrovan.sdk.common;

import android.content.Context;
import android.content.res.Resources;

import com.valrovan.sdk.util.ResourcesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constant {

    // 是否DEBUG模式
    public static boolean DEBUG = true;

    // 融合SDK版本号
    public static String SDK_VERSION;

    // 存放api地址的集合
    private static final Map<String, List<Api.Host>> HOSTS = new HashMap<String, List<Api.Host>>();

    static {
        // cn服务器集群
        List<Api.Host> cnHosts = new ArrayList<Api.Host>();
        // The cn cluster alternates a domain URL with a raw-IP URL whose lnHost names that domain,
        // giving four entries in all; every entry in every cluster uses a timeout of 15.
        cnHosts.add(new Api.Host("https://api-main.example",15,""));
        cnHosts.add(new Api.Host("https://203.0.113.10",15,"api-main.example") );
        cnHosts.add(new Api.Host("https://api-backup.example",15,""));
        cnHosts.add(new Api.Host("https://203.0.113.11",15,"api-backup.example"));
        // The keys put into HOSTS ("cn", "xm", "tw", "xmen") are the region codes that
        // Api.innerInit compares with FusionSdkContext.host.
        HOSTS.put("cn", cnHosts);

        // xm服务器集群
        List<Api.Host> xmHosts = new ArrayList<Api.Host>();
        // All three xm entries are identical, so every position in this list yields the same URL,
        // timeout and empty lnHost; the tw and xmen lists below follow the same pattern.
        xmHosts.add(new Api.Host("https://api-xm.example",15,""));
        xmHosts.add(new Api.Host("https://api-xm.example",15,""));
        xmHosts.add(new Api.Host("https://api-xm.example",15,""));
        HOSTS.put("xm", xmHosts);

        // tw服务器集群
        List<Api.Host> twHosts = new ArrayList<Api.Host>();
        twHosts.add(new Api.Host("https://api-tw.example",15,""));
        twHosts.add(new Api.Host("https://api-tw.example",15,""));
        twHosts.add(new Api.Host("https://api-tw.example",15,""));
        HOSTS.put("tw", twHosts);

        // xmen服务器集群
        List<Api.Host> xmenHosts = new ArrayList<Api.Host>();
		xmenHosts.add(new Api.Host("https://api-xmen.example",15,""));
        xmenHosts.add(new Api.Host("https://api-xmen.example",15,""));
        xmenHosts.add(new Api.Host("https://api-xmen.example",15,""));
        HOSTS.put("xmen", xmenHosts);
    }

    /**
     * 消息常量
     */
    public static final class Message {
        // 加载中
        public static String LOADING;
        // 订单生成失败
        public static String ORDER_FAIL;
        // 平台初始化失败
        public static String PLATFORM_INIT_FAIL;
        // 平台登录失败
        public static String PLATFORM_LOGIN_FAIL;
        // 平台支付失败
        public static String PLATFORM_PAY_FAIL;
        // 默认应用名称
        public static String DEFAULT_APPNAME;
        // 更新检测失败
        public static String UPDATE_CHECK_FAIL;
        // 更新包校验失败
        public static String UPDATE_VERIFY_FAIL;
        // 正在更新
        public static String UPDATE_PATCHING;
        // 补丁合并失败
        public static String UPDATE_PATCH_FAIL;
        /**
         * The init messages come in pairs, a short text and a matching _TIPS text, each resolved
         * from its own resource name in init.
         */
        public static String INIT_NO_APPSECRET;
        public static String INIT_NO_APPSECRET_TIPS;
        public static String INIT_NO_APPID;
        public static String INIT_NO_APPID_TIPS;
        public static String INIT_NO_AD;
        public static String INIT_NO_AD_TIPS;
        public static String INIT_NO_ADVERSION;
        public static String INIT_NO_ADVERSION_TIPS;
        public static String FORCE_UPDATE;
        public static String GLOBAL_NOTICE;
        public static String PAY_REQUEST_FAIL;
        public static String AUTO_LOGIN_FAIL;
        public static String NO_PAYMENT;
        public static String HTTP_ERROR;
        public static String HTTP_PARSE_ERROR;
        public static String HTTP_CANCEL;
        public static String HTTP_JSON_ERROR;
        public static String HTTP_UNKNOW_ERROR;
        public static String HTTP_DOWNLOAD_ERROR;
        public static String HTTP_STATUS_ERROR;
        public static String HTTP_CONNECT_ERROR;
        public static String HTTP_SERVER_ERROR;
        public static String HTTP_TIPS_TITLE;
        public static String HTTP_TIPS_MESSAGE;
        public static String HTTP_TIPS_RETRY;
        public static String HTTP_TIPS_CANCEL;
        /**
         * Like every field above, these stay null until init runs.
         */
        public static String MCRYPT_NULL_ERROR;
        public static String MCRYPT_ENCRYPT_ERROR;
        public static String MCRYPT_DECRYPT_ERROR;
        /**
         * Both are set at the start of init before any lookupString call, because lookupString
         * dereferences both of them.
         */
        private static ResourcesUtil resourcesUtil;
        private static Resources resources;

        /**
         * 初始化Message常量
         * @param context
         */
        public static void init(Context context) {
            // Must come first, since every lookupString call below reads resourcesUtil and
            // resources.
            resourcesUtil = ResourcesUtil.getInstance(context);
            resources = resourcesUtil.getResources();
            // SDK_VERSION belongs to the outer Constant class but is filled here, so it is null
            // until Message.init has run.
            SDK_VERSION = lookupString("lnfusion_version");
            LOADING = lookupString("lnfusion_loading");
            ORDER_FAIL = lookupString("lnfusion_order_fail");
            PLATFORM_INIT_FAIL = lookupString("lnfusion_platform_init_fail");
            PLATFORM_LOGIN_FAIL = lookupString("lnfusion_platform_login_fail");
            PLATFORM_PAY_FAIL = lookupString("lnfusion_platform_pay_fail");
            DEFAULT_APPNAME = lookupString("lnfusion_default_appname");
            UPDATE_CHECK_FAIL = lookupString("lnfusion_update_check_fail");
            UPDATE_VERIFY_FAIL = lookupString("lnfusion_update_verify_fail");
            UPDATE_PATCHING = lookupString("lnfusion_update_patching");
            UPDATE_PATCH_FAIL = lookupString("lnfusion_update_patch_fail");
            INIT_NO_APPSECRET = lookupString("lnfusion_init_no_appsecret");
            INIT_NO_APPSECRET_TIPS = lookupString("lnfusion_init_no_appsecret_tips");
            INIT_NO_APPID = lookupString("lnfusion_init_no_appid");
            INIT_NO_APPID_TIPS = lookupString("lnfusion_init_no_appid_tips");
            INIT_NO_AD = lookupString("lnfusion_init_no_ad");
            INIT_NO_AD_TIPS = lookupString("lnfusion_init_no_ad_tips");
            INIT_NO_ADVERSION = lookupString("lnfusion_init_no_adversion");
            INIT_NO_ADVERSION_TIPS = lookupString("lnfusion_init_no_adversion_tips");
            FORCE_UPDATE = lookupString("lnfusion_force_update");
            GLOBAL_NOTICE = lookupString("lnfusion_global_notice");
            PAY_REQUEST_FAIL = lookupString("lnfusion_pay_request_fail");
            AUTO_LOGIN_FAIL = lookupString("lnfusion_auto_login_fail");
            NO_PAYMENT = lookupString("lnfusion_no_payment");
            // The HTTP and crypto messages use resource names with the lnsdk_ prefix, while the
            // earlier ones use lnfusion_.
            HTTP_ERROR = lookupString("lnsdk_http_error");
            HTTP_PARSE_ERROR = lookupString("lnsdk_http_parse_error");
            HTTP_CANCEL = lookupString("lnsdk_http_cancel");
            HTTP_JSON_ERROR = lookupString("lnsdk_http_json_error");
            HTTP_UNKNOW_ERROR = lookupString("lnsdk_http_unknow_error");
            HTTP_DOWNLOAD_ERROR = lookupString("lnsdk_http_download_error");
            HTTP_STATUS_ERROR = lookupString("lnsdk_http_status_error");
            HTTP_CONNECT_ERROR = lookupString("lnsdk_http_connect_error");
            HTTP_SERVER_ERROR = lookupString("lnsdk_http_server_error");
            HTTP_TIPS_TITLE = lookupString("lnsdk_http_tips_title");
            HTTP_TIPS_MESSAGE = lookupString("lnsdk_http_tips_message");
            HTTP_TIPS_RETRY = lookupString("lnsdk_http_tips_retry");
            HTTP_TIPS_CANCEL = lookupString("lnsdk_http_tips_cancel");
            MCRYPT_NULL_ERROR = lookupString("lnsdk_mcrypt_null_error");
            MCRYPT_ENCRYPT_ERROR = lookupString("lnsdk_mcrypt_encrypt_error");
            MCRYPT_DECRYPT_ERROR = lookupString("lnsdk_mcrypt_decrypt_error");
        }

        /**
         * 从string.xml查询指定字符串
         * @param name
         * @return
         */
        private static String lookupString(String name) {
            // Two-step lookup: ResourcesUtil turns the name into a resource id, and
            // Resources.getString turns that id into the localized text, throwing
            // Resources.NotFoundException when the id matches no string resource.
            return resources.getString(resourcesUtil.getString(name));
        }
    }

    /**
     * Api地址
     */
    public static final class Api {

        // 初始化接口
        public static final String INIT = "/sdk/app/initialize";

        // 登录接口
        public static final String LOGIN = "/sdk/user/login";

        // 自动登录验证接口
        public static final String CHECK_LOGIN = "/sdk/user/check";

        // 订单生成接口
        public static final String ORDER = "/sdk/pay/request";

        // 第三方平台支付校验接口
        public static final String CHECK_PAY = "/sdk/pay/check";

        // 在线上传接口
        public static final String ONLINE_UPLOAD = "/sdk/user/online";

        // 检测更新接口
        public static final String CHECK_UPDATE = "/sdk/check/update";

        // 检测更新兼容接口
        public static final String CHECK_UPDATE_COMPAT = "/sdk/check/updatecompat";

        // 增量检测更新接口
        public static final String CHECK_UPDATE_DIFF = "/sdk/check/diff";

        // Bug上报接口
        public static final String REPORT_BUG = "/sdk/report/bug";

        // 采集角色信息接口
        public static final String COLLECT_ROLE = "/sdk/role/collect";

        // YSDK支付通知接口
        public static final String YSDK_PAY_NOTIFY = "/sdk/ysdk/notify";

        // 获取重定向url接口
        public static final String REDIRECT_URL = "/sdk/user/redirect";

        // 存放请求服务器地址的列表
        private static List<Host> hosts;

        private static void innerInit() {
            if (FusionSdkContext.host != null && FusionSdkContext.host.matches("^https?://.*")) {
                // Collections.singletonList is immutable, so this list cannot be extended with
                // extra hosts.
                hosts = Collections.singletonList(new Host(FusionSdkContext.host, 15, ""));
            } else if (HOSTS.containsKey(FusionSdkContext.host)) {
                // The region lists are returned as stored in HOSTS, so a change a caller makes to
                // the returned list also changes the static map.
                hosts = HOSTS.get(FusionSdkContext.host);
            } else {
                hosts = HOSTS.get("cn");
            }
        }

        /**
         * Resolves only once; later changes to FusionSdkContext.host have no effect because hosts
         * stays set after the first call, so calling this before host is assigned locks in the cn
         * list.
         */
        public static List<Host> getHosts() {
            if (hosts == null) {
                innerInit();
            }
            return hosts;
        }

        /**
         * 请求服务器地址的实体类
         */
        public static class Host {
            // 请求服务器地址
            public String url;
            // 请求超时时长
            public int timeout;
            // 当前服务器对应的域名，url本身为域名时为空
            public String lnHost;

            public Host(String url, int timeout, String lnHost) {
                this.url = url;
                this.timeout = timeout;
                this.lnHost = lnHost;
            }
        }
    }

    /**
     * 持久化保存常量
     */
    public static final class Persistence {
        // 持久化保存目录
        public static final String CACHE_FOLDER = "valrovan";
        // DeviceID保存键
        public static final String DATA_PREFERENCE_DEVICE_ID = "deviceId";
        /**
         * This store name and the key on the next line are used together for a saved error
         * message.
         */
        public static final String PREFERENCE_ERROR_FILE = "fusion_error_log";
        public static final String PREFERENCE_ERROR_KEY = "fusion_error_msg";
    }
}

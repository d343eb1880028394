/*
 * Holds SDK-wide values in nested classes. Message fills localized strings from the app's
 * resources once init(Context) runs, and also sets the outer SDK_VERSION. Persistence names the
 * files and keys used for stored data. Api holds request paths and picks the list of server hosts
 * on first use. It chooses from the region map HOSTS, built in the static block, using
 * ValroVanContext.host. Message.init must run before any Message field or SDK_VERSION is read, or
 * they are still null.
 */
package com.valrovan.official.common;

import android.content.Context;
import android.content.res.Resources;

import com.valrovan.official.util.ResourcesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Constant {

    /**
     * Public and not final, so any code can switch it at runtime; it starts as true.
     */
    public static boolean DEBUG = true;

    /**
     * Not assigned here; Message.init fills it from the "ln4_version" resource, so it is null
     * before that call.
     */
    public static String SDK_VERSION;

    /**
     * 国际化字符串
     */
    public static final class Message {
        /**
         * These two are set only by init, and lookupString reads both, so lookupString cannot run
         * before init.
         */
        private static ResourcesUtil resourcesUtil;
        private static Resources resources;

        /**
         * Resolves every message by resource name and stores it in the static fields below. Each
         * field is null until this runs, and a later call re-reads every string from the given
         * context.
         */
        public static void init(Context context) {
            resourcesUtil = ResourcesUtil.getInstance(context);
            resources = resourcesUtil.getResources();

            SDK_VERSION = lookupString("ln4_version");

            LOADING = lookupString("ln4_loading");
            PAY_AMOUNT_NEGATIVE = lookupString("ln4_pay_amount_negative");
            PAY_AMOUNT_INVALID = lookupString("ln4_pay_amount_invalid");

            USER_ACCOUNT_FORMAT = lookupString("ln4_user_account_format");
            USER_ACCOUNT_OVERLONG = lookupString("ln4_user_account_overlong");
            USER_PSW_FORMAT = lookupString("ln4_user_psw_format");
            USER_PSW_INVALID = lookupString("ln4_user_psw_invalid");
            USER_MOBILE_NULL = lookupString("ln4_user_mobile_null");
            USER_MOBILE_INVALID = lookupString("ln4_user_mobile_invalid");
            USER_AUTHCODE_INVALID = lookupString("ln4_user_authcode_invalid");
            USER_EMAIL_NULL = lookupString("ln4_user_email_null");
            USER_EMAIL_INVALID = lookupString("ln4_user_email_invalid");
            USER_CHECK_OK =lookupString( "ln4_user_check_ok" );

            INIT_NOT_INIT =lookupString( "ln4_init_not_init" );
            INIT_NULL=lookupString( "ln4_init_null" );

            LOGIN_DISABLE_TITLE=lookupString( "ln4_login_disable_title" );
            LOGIN_DISABLE_MESSAGE=lookupString( "ln4_login_disable_message" );
            LOGIN_INIT_FAIL=lookupString( "ln4_login_init_fail" );

            PAY_DISABLE_TITLE=lookupString( "ln4_pay_disable_title" );
            PAY_DISABLE_MESSAGE=lookupString( "ln4_pay_disable_message" );

            BULLETIN=lookupString( "ln4_bulletin" );

            HTTP_ERROR=lookupString( "lnsdk_http_error" );
            HTTP_PARSE_ERROR=lookupString( "lnsdk_http_parse_error" );
            HTTP_CANCEL=lookupString( "lnsdk_http_cancel" );
            HTTP_JSON_ERROR=lookupString( "lnsdk_http_json_error" );
            HTTP_UNKNOW_ERROR=lookupString( "lnsdk_http_unknow_error" );
            HTTP_DOWNLOAD_ERROR=lookupString( "lnsdk_http_download_error" );
            HTTP_STATUS_ERROR=lookupString( "lnsdk_http_status_error" );
            HTTP_CONNECT_ERROR=lookupString( "lnsdk_http_connect_error" );
            HTTP_SERVER_ERROR=lookupString( "lnsdk_http_server_error" );
            HTTP_TIPS_TITLE=lookupString( "lnsdk_http_tips_title" );
            HTTP_TIPS_MESSAGE=lookupString( "lnsdk_http_tips_message" );
            HTTP_TIPS_RETRY=lookupString( "lnsdk_http_tips_retry" );
            HTTP_TIPS_CANCEL=lookupString( "lnsdk_http_tips_cancel" );

            MCRYPT_NULL_ERROR=lookupString( "lnsdk_mcrypt_null_error" );
            MCRYPT_ENCRYPT_ERROR=lookupString( "lnsdk_mcrypt_encrypt_error" );
            MCRYPT_DECRYPT_ERROR=lookupString( "lnsdk_mcrypt_decrypt_error" );
        }

        /**
         * Works in two steps: ResourcesUtil turns the resource name into an id, then
         * Resources.getString turns that id into the localized text.
         */
        private static String lookupString(String key) {
            return resources.getString(resourcesUtil.getString(key));
        }

        /**
         * Every field from here on is assigned only in init, from the matching "ln4_" or "lnsdk_"
         * resource name.
         */
        public static String LOADING;
        //支付
        public static String PAY_AMOUNT_NEGATIVE;
        public static String PAY_AMOUNT_INVALID;

        //验证 格式
        public static String USER_ACCOUNT_FORMAT;
        public static String USER_ACCOUNT_OVERLONG;
        public static String USER_PSW_FORMAT;
        public static String USER_PSW_INVALID;
        public static String USER_MOBILE_NULL;
        public static String USER_MOBILE_INVALID;
        public static String USER_AUTHCODE_INVALID;
        public static String USER_EMAIL_NULL;
        public static String USER_EMAIL_INVALID;
        public static String USER_CHECK_OK;


        //初始化
        public static String INIT_NOT_INIT;
        public static String INIT_NULL;

        //登陆
        public static String LOGIN_DISABLE_TITLE;
        public static String LOGIN_DISABLE_MESSAGE;
        public static String LOGIN_INIT_FAIL;

        //支付
        public static String PAY_DISABLE_TITLE;
        public static String PAY_DISABLE_MESSAGE;

        //公告
        public static String BULLETIN;

        //http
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

        public static String MCRYPT_NULL_ERROR;
        public static String MCRYPT_ENCRYPT_ERROR;
        public static String MCRYPT_DECRYPT_ERROR;
    }

    /**
     * 持久化字符串
     */
    public static final class Persistence {
        /**
         * These names address data already saved on the device, so renaming any of them leaves
         * earlier preferences, cache files or database entries unreachable.
         */
        public static final String PREFERENCE_ERROR_FILE = "error_log";
        public static final String CACHE_FOLDER = "valrovan";
        public static final String DATA_BASE="valrovan.db";
        public static final String DATA_PREFERENCE="valrovan";
        public static final String DATA_PREFERENCE_AUTO_LOGIN="autologin";
        public static final String DATA_PREFERENCE_DEVICE_ID="deviceId";
        public static final String IS_LOGOUT="is_logout";
    }

    /**
     * 接口URL
     */
    public static final class Api {
        /**
         * Null until the first getHosts call, then kept for the life of the process.
         */
        private static List<Host> hosts;

        private static void innerInit() {
            if (ValroVanContext.host != null && ValroVanContext.host.matches("^https?://.*")) {
                hosts = Collections.singletonList(new Host(ValroVanContext.host, 15, ""));
            } else if (HOSTS.containsKey(ValroVanContext.host)) {
                hosts = HOSTS.get(ValroVanContext.host);
            } else {
                hosts = HOSTS.get("cn");
            }
        }

        /**
         * Builds the list lazily and caches it, so a change to ValroVanContext.host after the
         * first call does not change the result.
         */
        public static List<Host> getHosts() {
            if (hosts==null)
            {
                innerInit();
            }
            return hosts;
        }

        /**
         * These paths are appended to a Host url. Prefix case differs between entries (v4, V3, V4)
         * and must stay as written, because URL paths are case-sensitive.
         */
        public static final String INIT = "/v4/app/initialize";

        public final static String GUEST_LOGIN = "/v4/user/guest";

        public final static String LOGIN = "/v4/user/login";
        public final static String AUTO_LOGIN = "/v4/user/autologin";

        public final static String ORDER_LIST = "/V3/order/lists";
        public final static String WEB_PAY = "/V4/order/webpay";
        public final static String SDK_PAY = "/V4/order/sdkpay";
        public final static String PAY_CHANNEL_LIST = "/V4/order/payment";

        public final static String FORGOT_PSW = "/V3/user/forget";
        public final static String ACCOUNT_REG = "/V3/user/register_account";
        public final static String MOBILE_REG = "/V3/user/register_mobile";
        public final static String EMAIL_REG = "/V3/user/register_email";
        public final static String BIND_PHONE = "/v4/user/bind/mobile";
        public final static String IS_BIND_MOBILE = "/V3/user/isbind";


        public final static String SEND_SMS = "/V3/sms/send";

        public final static String REPORT_BUG = "/V3/report/bug";

        public final static String COLLECT_ROLE = "/V3/role/collect";

        /**
         * 用户协议
         */
        public final static String AGREEMENT_URL = "http://www.sdkvendor.example/page/16";

        /**
         * url
         * timeout
         * ln-host
         */
        public static class Host {
            public String url;
            public int timeout;
            public String lnHost;

            /**
             * Every built-in entry and the single-URL case in innerInit pass timeout 15 and an
             * empty lnHost.
             */
            public Host(String url, int timeout, String lnHost) {
                this.url = url;
                this.timeout = timeout;
                this.lnHost = lnHost;
            }
        }
    }


    /**
     * Maps a region key to its host list; innerInit reads it through Api, and the static block
     * below is its only writer.
     */
    private static final Map<String, List<Api.Host>> HOSTS = new HashMap<>();

    static {
        // Each region gets three entries in ArrayList order. The "cn" entries are three different
        // URLs, while each of the other regions repeats one URL three times.
        List<Api.Host> cnHosts = new ArrayList<>();
        cnHosts.add(new Api.Host("https://api.sdk.sdkvendor.example", 15, ""));
        cnHosts.add(new Api.Host("https://api.sdkvendor.example", 15, ""));
        cnHosts.add(new Api.Host("https://apisdk.sdkvendor.example", 15, ""));
        HOSTS.put("cn", cnHosts);

        List<Api.Host> xmHosts = new ArrayList<>();
        xmHosts.add(new Api.Host("https://sdk.publisher.example", 15, ""));
        xmHosts.add(new Api.Host("https://sdk.publisher.example", 15, ""));
        xmHosts.add(new Api.Host("https://sdk.publisher.example", 15, ""));
        HOSTS.put("xm", xmHosts);

        List<Api.Host> twHosts = new ArrayList<>();
        twHosts.add(new Api.Host("https://sdk401.sdkvendor.example", 15, ""));
        twHosts.add(new Api.Host("https://sdk401.sdkvendor.example", 15, ""));
        twHosts.add(new Api.Host("https://sdk401.sdkvendor.example", 15, ""));
        HOSTS.put("tw", twHosts);

        List<Api.Host> xmenHosts = new ArrayList<>();
        xmenHosts.add(new Api.Host("https://sdk401.publisher.example", 15, ""));
        xmenHosts.add(new Api.Host("https://sdk401.publisher.example", 15, ""));
        xmenHosts.add(new Api.Host("https://sdk401.publisher.example", 15, ""));
        HOSTS.put("xmen", xmenHosts);
    }

}

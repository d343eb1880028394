package com.valrovan.sdk.open;

/**
 * SDK错误码
 *
 */
public class SDKErrorCode {
    // ----- 自定义错误码从-99开始-----

    /** 未知错误 */
    public static final int UNKNOW_ERROR = -99;

    /** json数据异常 */
    public static final int JSON_DATA_ERR = -101;

    /** 操作取消 */
    public static final int OPERATE_CANCELLED = -102;

    /** 服务端返回错误 */
    public static final int SERVER_ERROR = -103;

    /** SDK初始化错误码 */
    public static final int NOT_INIT = -104;

    /** 登录错误码 */
    public static final int LOGIN_ERROR = -107;

    /** 没有设置用户信息错误码 */
    public static final int NOT_SET_ROLE_INFO = -108;

    /** 不能读取配置文件 */
    public static final int CANT_READ_PROPERTIES = -109;

    /** 渠道property缺失 */
    public static final int THIRD_PROPERTIES_MISS = -200;

    /** 渠道初始化失败 */
    public static final int THIRD_INIT_FAIL = -201;

    /** 登录错误码 */
    public static final int THIRD_LOGIN_FAIL = -202;

    /** 充值错误码 */
    public static final int THIRD_PAY_ERROR = -203;

    /** 充值错误码 */
    public static final int PAY_ERROR = -106;

    // 软件加密相关异常
    /** 加密异常 */
    public static final int ENCRYPT_ERROR = -301;

    /** 获取HTTP请求异常 */
    public static final int GET_HTTP_REQUEST_ERROR = -302;

}

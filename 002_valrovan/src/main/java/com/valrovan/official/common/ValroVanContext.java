/*
 * Process-wide mutable state that SDK classes read and write directly: context, login flag,
 * current user, init status and result, language, app info, and the region host that Constant.Api
 * uses to choose servers.
 */
package com.valrovan.official.common;

import android.content.Context;

import com.valrovan.official.vo.AppInfo;
import com.valrovan.official.vo.InitialResult;
import com.valrovan.official.vo.UserBean;

public class ValroVanContext {

    public static Context context;

    public static boolean isLogin = false;

    public static UserBean currentUser = new UserBean();

    public static final int INIT_FAIL=1;
    public static final int INIT_SUCC=2;
    public static final int NEED_INIT=3;
    /**
     * Starts at NEED_INIT, and isInitSucc returns true only for INIT_SUCC.
     */
    public static int initStatus=NEED_INIT;
    public static InitialResult initResultBean;
    public static boolean isInitSucc(){
        return initStatus==INIT_SUCC;
    }

    /**
     * 当前环境语言
     */
    public static String language;

    /**
     * 当前环境地域[区服]
     */
    public static String host;

    /**
     * 当前APP信息
     */
    public static AppInfo appInfo;
}

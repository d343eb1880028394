/*
 * Runs the initialization request and records its outcome in the shared ValroVanContext fields
 * that other code reads. A wrapper callback sets initStatus to INIT_SUCC or INIT_FAIL and stores
 * the result before passing control to the caller's callback. The request depends on
 * ValroVanContext.appInfo being set beforehand; without it the call fails at once and does not
 * touch the network.
 */
package com.valrovan.official.logic;

import android.app.Activity;
import android.content.Context;

import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.dto.InitializeResponse;
import com.valrovan.official.exception.ValroVanException;
import com.valrovan.official.oknet.OkHttpAsyncTask;
import com.valrovan.official.rx.IResponse;

import java.util.HashMap;

/**
 * 初始化：请求 Constant.Api.INIT，把结果存入 ValroVanContext.initResultBean / initStatus
 */
public class InitialManager {

    private static InitialManager sInstance;

    /**
     * The context argument is not used; only one instance is ever created.
     */
    public static synchronized InitialManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InitialManager();
        }
        return sInstance;
    }

    /**
     * app_id 等公共参数由 OkHttpAsyncTask 从 ValroVanContext.appInfo 加上；没有appInfo时以-104报错
     */
    public void init(Activity activity, final IResponse<InitializeResponse> response) {
        // This failure happens synchronously, before any onStart, so callers must not assume
        // onStart precedes onError.
        if (ValroVanContext.appInfo == null) {
            ValroVanContext.initStatus = ValroVanContext.INIT_FAIL;
            response.onError(new ValroVanException(-104, Constant.Message.INIT_NULL));
            return;
        }
        OkHttpAsyncTask<InitializeResponse> task = new OkHttpAsyncTask<>(new IResponse<InitializeResponse>() {
            @Override
            public void onStart() {
                response.onStart();
            }

            @Override
            public void onComplete(InitializeResponse result) {
                // A zero-code envelope with no data is routed through this wrapper's own onError,
                // so initStatus becomes INIT_FAIL here as well.
                if (result.data == null) {
                    onError(new ValroVanException(OkHttpAsyncTask.JSON_DATA_ERR, Constant.Message.HTTP_PARSE_ERROR));
                    return;
                }
                // State is stored before the caller's callback runs, so the caller already sees
                // INIT_SUCC and initResultBean.
                ValroVanContext.initResultBean = result.data;
                ValroVanContext.initStatus = ValroVanContext.INIT_SUCC;
                response.onComplete(result);
            }

            @Override
            public void onError(ValroVanException e) {
                ValroVanContext.initStatus = ValroVanContext.INIT_FAIL;
                response.onError(e);
            }
        }, InitializeResponse.class, activity);
        task.setCancelAble(false);
        // An empty map: the request carries only the common parameters that OkHttpAsyncTask adds.
        task.execute(Constant.Api.INIT, new HashMap<String, String>());
    }
}

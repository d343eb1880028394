/*
 * Joins BaseAsyncTask's dialog handling to an IResponse callback. onStart follows the dialog, and
 * the POST and JSON parse run on the worker thread. The result, or an exception object, goes back
 * to onPostExecute, which picks onComplete or onError.
 */
package com.valrovan.sdk.oknet;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.valrovan.sdk.common.BaseAsyncTask;
import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.common.IResponse;
import com.valrovan.sdk.dto.BaseRequest;
import com.valrovan.sdk.exception.ParseJsonException;
import com.valrovan.sdk.exception.ValroVanFusionException;
import com.valrovan.sdk.open.SDKErrorCode;

/**
 * 在后台执行 OkHttpUtil.doPost(request)，把返回的 data 内容 S 当作 {"data":S} 解析成 clazz，
 * 在主线程回调 IResponse。取消（加载框返回键）时以 OPERATE_CANCELLED 回调 onError。
 */
public class OkHttpAsyncTask<T> extends BaseAsyncTask<BaseRequest, Void, Object> {

    /**
     * One Gson instance is shared by all tasks, which works because Gson is thread-safe.
     */
    private static final Gson GSON = new Gson();

    private final IResponse<T> mResponse;
    private final Class<T> mClazz;

    public OkHttpAsyncTask(IResponse<T> response, Class<T> clazz, Context context) {
        super(context);
        mResponse = response;
        mClazz = clazz;
    }

    @Override
    protected void onPreExecute() {
        // super runs first, so the dialog is already showing when onStart is called.
        super.onPreExecute();
        if (mResponse != null) {
            mResponse.onStart();
        }
    }

    @Override
    protected Object doInBackground(BaseRequest... params) {
        super.doInBackground(params);
        try {
            // Only the first request is sent, and any further arguments are ignored.
            String data = OkHttpUtil.getInstance().doPost(params[0]);
            return parse(data);
        } catch (ValroVanFusionException e) {
            // Errors are returned instead of thrown so that they reach onPostExecute on the main
            // thread.
            return e;
        } catch (RuntimeException e) {
            // 例如地址无法解析成URL
            return new ValroVanFusionException(SDKErrorCode.UNKNOW_ERROR, Constant.Message.HTTP_UNKNOW_ERROR, e);
        }
    }

    private T parse(String data) throws ParseJsonException {
        JsonElement element;
        try {
            // For data {"union_uid":"u1"} the wrapper becomes {"data":{"union_uid":"u1"}}, so
            // LoginResponse.data.union_uid is u1. A null data string gives a JSON null and
            // therefore a null data field.
            element = GSON.fromJson(data, JsonElement.class);
        } catch (JsonParseException e) {
            // data 本身是普通字符串
            element = new JsonPrimitive(data);
        }
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", element);
        try {
            // A shape mismatch, such as a string where clazz expects an object, becomes
            // JSON_DATA_ERR.
            return GSON.fromJson(wrapper, mClazz);
        } catch (JsonParseException e) {
            throw new ParseJsonException(SDKErrorCode.JSON_DATA_ERR, Constant.Message.HTTP_PARSE_ERROR, e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (mResponse == null) {
            return;
        }
        if (result instanceof ValroVanFusionException) {
            mResponse.onError((ValroVanFusionException) result);
        } else {
            // The unchecked cast holds because doInBackground returns either a parsed T or an
            // exception.
            mResponse.onComplete((T) result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mResponse != null) {
            // onPostExecute is not called after a cancel, so this error is the only callback a
            // cancelled request gets.
            mResponse.onError(new ValroVanFusionException(SDKErrorCode.OPERATE_CANCELLED, Constant.Message.HTTP_CANCEL));
        }
    }
}

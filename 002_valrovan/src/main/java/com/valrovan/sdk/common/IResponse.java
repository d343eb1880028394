/*
 * Callback contract used by OkHttpAsyncTask, which reports failures as ValroVanFusionException
 * with an error code.
 */
package com.valrovan.sdk.common;

import com.valrovan.sdk.exception.ValroVanFusionException;

/**
 * 网络请求回调，三个方法都在主线程调用
 */
public interface IResponse<T> {

    void onStart();

    void onComplete(T t);

    void onError(ValroVanFusionException e);
}

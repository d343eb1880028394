/*
 * Callback contract for one request: onStart first, then onComplete with the parsed result or
 * onError with a ValroVanException.
 */
package com.valrovan.official.rx;

import com.valrovan.official.exception.ValroVanException;

/**
 * 网络请求回调，onStart在请求开始前、onComplete/onError在主线程回调
 */
public interface IResponse<T> {

    void onStart();

    void onComplete(T t);

    void onError(ValroVanException e);
}

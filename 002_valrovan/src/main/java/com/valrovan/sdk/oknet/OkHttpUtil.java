/*
 * Sends form-encoded POST requests for a BaseRequest to a configured list of hosts, one after
 * another, and returns the data field of the first JSON reply that succeeds. The public doPost
 * walks the hosts in order and calls the private doPost for each one. That method builds a
 * per-host client with the host's timeouts and optional LNHost header, runs the call
 * synchronously, and maps network, status and JSON failures to SDK exceptions. One shared instance
 * holds the base client and the host list.
 */
package com.valrovan.sdk.oknet;

import android.util.Pair;

import com.valrovan.sdk.common.Constant;
import com.valrovan.sdk.dto.BaseRequest;
import com.valrovan.sdk.exception.HttpAccessException;
import com.valrovan.sdk.exception.ParseJsonException;
import com.valrovan.sdk.open.SDKErrorCode;
import com.valrovan.sdk.util.LogUtil;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * okhttp网络请求工具类
 *
 */
public class OkHttpUtil {
    private static final String TAG = OkHttpUtil.class.getSimpleName();
    private static OkHttpUtil sInstance;
    public static final MediaType FORM_URLENCODED = MediaType
            .parse("application/x-www-form-urlencoded");
    /**
     * Read once when the single instance is built; its order is the order in which hosts are
     * tried.
     */
    private List<Constant.Api.Host> hosts = Constant.Api.getHosts();

    private boolean download = false;

    private OkHttpUtil() {
        // 构建okttpClient
        client = new OkHttpClient();
    }

    public static synchronized OkHttpUtil getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpUtil();
        }
        return sInstance;
    }

    private OkHttpClient client;

    /**
     * 通道数据请求
     */
    public String doPost(BaseRequest request) throws HttpAccessException,
            ParseJsonException {
        // Thrown only when the host list is empty; otherwise each failure replaces it, so the
        // caller sees the last host's error.
        HttpAccessException exception = new HttpAccessException(
                SDKErrorCode.UNKNOW_ERROR, Constant.Message.HTTP_UNKNOW_ERROR);

        for (Constant.Api.Host h : hosts) {
            try {
                Pair<Boolean, String> rsl = doPost(request, h);
                if (rsl.first) {
                    return rsl.second;
                }
            } catch (HttpAccessException e) {
                e.printStackTrace();
                exception = e;
                try {
                    // The one-second pause also follows the last host, so three failing hosts add
                    // three seconds of sleep on top of their timeouts; an interrupt is printed and
                    // swallowed.
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        throw exception;
    }

    /**
     * 通道数据请求
     */
    private Pair<Boolean, String> doPost(BaseRequest request, final Constant.Api.Host host)
            throws HttpAccessException, ParseJsonException {
        String postContent = request.getHttpPostContent();
        LogUtil.i(TAG, "post: " + postContent + ", " + host.url
                + request.getApiUrl());
        RequestBody requestBody = RequestBody.create(FORM_URLENCODED, postContent);
        Request okHttpRequest = new Request.Builder()
                .url(host.url + request.getApiUrl()).post(requestBody).build();// 创建一个Post请求

        // Derives a client that shares the base client's connection pool, with a read timeout of
        // host.timeout seconds and double that for connecting; for example, a timeout of 10 gives
        // 10 s to read and 20 s to connect.
        OkHttpClient.Builder builder = client.newBuilder()
                .readTimeout(host.timeout, TimeUnit.SECONDS)
                .connectTimeout(host.timeout * 2, TimeUnit.SECONDS);
        OkHttpClient clientWithTimeout = null;
        //带自定义头信息的okhttp
        if (host.lnHost != null && !"".equals(host.lnHost)) {
            clientWithTimeout = builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request().newBuilder()
                            .addHeader("LNHost", host.lnHost)
                            .build();
                    return chain.proceed(request);
                }
            }).build();
        } else {
            clientWithTimeout = builder.build();
        }
        // These flags record how far the call got, so an IOException raised before execute returns
        // is reported as a connect error and a later one as a server error.
        boolean executeSucc = false;
        boolean getRespSucc = false;
        try {
            Response response = clientWithTimeout
                    .newCall(okHttpRequest).execute();
            executeSucc = true;
            // For a non-2xx status the response is closed and the status code is appended to the
            // message; this exception is not an IOException, so it leaves the method unchanged.
            if (!response.isSuccessful()) {
                response.close();
                throw new HttpAccessException(
                        SDKErrorCode.SERVER_ERROR,
                        Constant.Message.HTTP_STATUS_ERROR + response.code());
            }
            String rsl = response.body().string();
            getRespSucc = true;
            // A body that is not a JSON object, or one without a data member, raises JSONException
            // and becomes a ParseJsonException.
            JSONObject jsonObj = new JSONObject(rsl);
            LogUtil.i(TAG, "response: " + jsonObj.toString());
            return new Pair<Boolean, String>(true, jsonObj.getString("data"));
        } catch (IOException e) {
            e.printStackTrace();
            if (!executeSucc) {
                throw new HttpAccessException(
                        SDKErrorCode.SERVER_ERROR,
                        Constant.Message.HTTP_CONNECT_ERROR, host.url
                        + request.getApiUrl(), e);
            } else if (getRespSucc) {
                throw new HttpAccessException(SDKErrorCode.SERVER_ERROR,
                        Constant.Message.HTTP_SERVER_ERROR, host.url
                        + request.getApiUrl(), e);
            } else {
                throw new HttpAccessException(SDKErrorCode.SERVER_ERROR,
                        Constant.Message.HTTP_SERVER_ERROR, host.url
                        + request.getApiUrl(), e);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParseJsonException(SDKErrorCode.JSON_DATA_ERR,
                    Constant.Message.HTTP_JSON_ERROR, host.url
                    + request.getApiUrl(), e);
        }
    }

}

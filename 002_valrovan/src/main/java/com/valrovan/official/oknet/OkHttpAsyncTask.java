/*
 * Each task posts one form to the configured hosts on a pool thread and delivers one result on the
 * main thread, either the parsed reply or a ValroVanException. A static set tracks tasks from
 * execute until they finish or are cancelled, so stopAllHttpTask can reach every task still
 * pending. doInBackground returns an Object, which lets onPostExecute tell an error apart from a
 * success with instanceof. Caller parameters are merged after the common ones, so a caller key
 * overrides a common key of the same name.
 */
package com.valrovan.official.oknet;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.valrovan.official.common.Constant;
import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.exception.ValroVanException;
import com.valrovan.official.rx.IResponse;
import com.valrovan.official.util.LogUtil;
import com.valrovan.official.util.StringUtils;
import com.valrovan.sdk.common.BaseAsyncTask;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 官方服务器请求：把表单POST到 Constant.Api.getHosts() 的各个地址（按顺序，连接失败或非JSON应答时换下一个），
 * 整个应答信封 {"code","msg","data"} 用Gson解析成clazz，code!=0 变成 ValroVanException(code, msg)。
 * 回调在主线程；context为未结束的Activity时执行期间显示加载框（Message.LOADING）。
 *
 * 公共参数（每个请求自动加上）：app_id（ValroVanContext.appInfo.getAppId()），ad_ver（appInfo.getAdVer()，有值时），
 * package_ver（appInfo.getPackageVer()，有值时），sdk_ver（Constant.SDK_VERSION），lang（ValroVanContext.language）。
 *
 * 错误码：-103 连接失败/HTTP状态错误，-101 应答不是约定的JSON，-102 取消，-99 其它。
 */
public class OkHttpAsyncTask<T> extends BaseAsyncTask<Void, Void, Object> {

    private static final String TAG = OkHttpAsyncTask.class.getSimpleName();

    public static final int UNKNOW_ERROR = -99;
    public static final int JSON_DATA_ERR = -101;
    public static final int OPERATE_CANCELLED = -102;
    public static final int SERVER_ERROR = -103;

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * One base client; newBuilder per host shares its connection pool while changing only the
     * timeouts.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    /**
     * 未结束的任务，stopAllHttpTask时全部取消
     */
    private static final Set<OkHttpAsyncTask<?>> RUNNING = Collections.synchronizedSet(new HashSet<OkHttpAsyncTask<?>>());

    private final IResponse<T> mResponse;
    private final Class<T> mClazz;
    private String mApiPath;
    private Map<String, String> mParams;

    public OkHttpAsyncTask(IResponse<T> response, Class<T> clazz, Context context) {
        super(context);
        mResponse = response;
        mClazz = clazz;
    }

    /**
     * Stores the request and registers the task before starting it; a task must be executed only
     * once.
     */
    public void execute(String apiPath, Map<String, String> params) {
        mApiPath = apiPath;
        mParams = params;
        RUNNING.add(this);
        // The thread-pool executor lets several requests run at the same time instead of queueing
        // them one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 取消所有未结束的请求（各自以-102回调onError）
     */
    public static void stopAllHttpTask() {
        OkHttpAsyncTask<?>[] tasks;
        // Copies the set under its lock first: cancelling triggers removal from it, and the copy
        // avoids iterating a set that is changing.
        synchronized (RUNNING) {
            tasks = RUNNING.toArray(new OkHttpAsyncTask<?>[0]);
        }
        for (OkHttpAsyncTask<?> task : tasks) {
            task.cancel(true);
        }
    }

    @Override
    protected String loadingMessage() {
        return Constant.Message.LOADING;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mResponse != null) {
            mResponse.onStart();
        }
    }

    @Override
    protected Object doInBackground(Void... voids) {
        // Built once and reused for every host, so all hosts receive the same body.
        String body = formBody();
        // Returned as-is only if getHosts is empty or the task is cancelled before the first host.
        ValroVanException error = new ValroVanException(UNKNOW_ERROR, Constant.Message.HTTP_UNKNOW_ERROR);
        for (Constant.Api.Host host : Constant.Api.getHosts()) {
            if (isCancelled()) {
                break;
            }
            String url = host.url + mApiPath;
            LogUtil.i(TAG, "post: " + url);
            OkHttpClient client = CLIENT.newBuilder()
                    .readTimeout(host.timeout, TimeUnit.SECONDS)
                    .connectTimeout(host.timeout * 2, TimeUnit.SECONDS)
                    .build();
            Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(FORM, body));
            if (!StringUtils.isEmpty(host.lnHost)) {
                request.addHeader("LNHost", host.lnHost);
            }
            String text;
            int status;
            try {
                Response response = client.newCall(request.build()).execute();
                status = response.code();
                // A null body throws NullPointerException, which is caught below as a
                // RuntimeException and moves on to the next host.
                text = response.body().string();
            } catch (IOException | RuntimeException e) {
                LogUtil.e(TAG, url + ": " + e);
                error = new ValroVanException(SERVER_ERROR, Constant.Message.HTTP_CONNECT_ERROR);
                continue;
            }
            JsonObject envelope;
            try {
                // Gson returns null for empty text and throws for text that is not a JSON object;
                // both reach the check below.
                envelope = GSON.fromJson(text, JsonObject.class);
            } catch (JsonParseException e) {
                envelope = null;
            }
            // Example: a 502 with an HTML page tries the next host, while a 200 with HTML stops at
            // once with -101.
            if (envelope == null || !envelope.has("code")) {
                if (status / 100 != 2) {
                    // 网关错误等：换下一个地址
                    error = new ValroVanException(SERVER_ERROR, Constant.Message.HTTP_STATUS_ERROR + status);
                    continue;
                }
                return new ValroVanException(JSON_DATA_ERR, Constant.Message.HTTP_JSON_ERROR);
            }
            LogUtil.i(TAG, "response: " + text);
            try {
                // A code that is not a number throws, which turns into a -101 parse error.
                int code = envelope.get("code").getAsInt();
                if (code != 0) {
                    // The server's own code and msg pass through, so callers may see positive or
                    // other server-defined codes.
                    return new ValroVanException(code, envelope.has("msg") ? envelope.get("msg").getAsString() : "");
                }
                // The whole envelope is parsed, so code and msg land in the BaseResponse fields
                // next to data.
                return GSON.fromJson(envelope, mClazz);
            } catch (RuntimeException e) {
                return new ValroVanException(JSON_DATA_ERR, Constant.Message.HTTP_PARSE_ERROR);
            }
        }
        // After every host has failed, only the last failure is reported.
        return error;
    }

    private String formBody() {
        // Keeps the common keys first in the body; putAll then lets caller parameters override
        // them.
        Map<String, String> form = new LinkedHashMap<>();
        if (ValroVanContext.appInfo != null) {
            form.put("app_id", ValroVanContext.appInfo.getAppId());
            form.put("ad_ver", ValroVanContext.appInfo.getAdVer());
            form.put("package_ver", ValroVanContext.appInfo.getPackageVer());
        }
        form.put("sdk_ver", Constant.SDK_VERSION);
        form.put("lang", ValroVanContext.language);
        if (mParams != null) {
            form.putAll(mParams);
        }
        return StringUtils.toFormBody(form);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Removed here on the main thread; a cancelled task is removed in onCancelled instead.
        RUNNING.remove(this);
        if (mResponse == null) {
            return;
        }
        // Non-zero server codes and local failures both come back as exceptions, so they share one
        // onError path.
        if (result instanceof ValroVanException) {
            mResponse.onError((ValroVanException) result);
        } else {
            mResponse.onComplete((T) result);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancel, so each task delivers
        // exactly one callback.
        super.onCancelled();
        RUNNING.remove(this);
        if (mResponse != null) {
            mResponse.onError(new ValroVanException(OPERATE_CANCELLED, Constant.Message.HTTP_CANCEL));
        }
    }
}

/*
 * Posts encrypted JSON bodies to a service through one shared OkHttpClient, either queued on
 * OkHttp's threads (postAsync, whose replies go to handleResponse) or blocking the caller
 * (postSync). On a 2xx reply both paths strip an XML string wrapper, decrypt the payload with
 * DesUtils and parse it as a JSON object; a service code of -99 also broadcasts a session-expired
 * intent through AppContextHolder's context. Each request builds a trace of URL, decrypted request
 * and reply in a StringBuilder, logs it with the outcome, and then calls the ApiHandler's
 * onSuccess or onError.
 */
package com.eltario.teamcall.bussiness.http;

import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltario.android.utils.DesUtils;
import com.eltario.android.utils.JsonFormatUtils;
import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.ServiceResponseUtils;
import com.eltario.teamcall.bussiness.callback.ApiHandler;
import com.eltario.teamcall.bussiness.result.ApiResult;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * client.
     */
    private static volatile HttpClient instance = null;
    private OkHttpClient client;

    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two racing
     * threads from each building an OkHttpClient.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    private HttpClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .build();
    }

    /**
     * postBody is sent unchanged and is decrypted only to make the log readable. The builder holds
     * that trace and is shared with the callback, which appends the reply or error before logging
     * it.
     */
    public static void postAsync(String url, String postBody, final ApiHandler<JsonElement> handler) {
        final StringBuilder builder = new StringBuilder();
        try {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody);
            Request request = new Request.Builder().url(url).post(requestBody).build();
            try {
                // If decryption for the log fails, the exception message is logged instead and the
                // request is still sent.
                String json = DesUtils.decrypt(postBody);
                builder
                        .append("")
                        .append(url)
                        .append('\n')
                        .append(JsonFormatUtils.format(json))
                        .append('\n');
            } catch (Exception ex) {
                builder
                        .append("")
                        .append(ex.getMessage())
                        .append('\n');
            }

            // enqueue returns at once, and the handler is later called on an OkHttp worker thread
            // rather than on the caller's thread.
            getInstance().client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ApiResult result;
                    // Failures are classed by exception class name: ConnectException gives -1, any
                    // name containing TimeoutException (such as SocketTimeoutException) gives -2,
                    // and anything else gives -4.
                    String exception = e.getClass().getName();
                    if (exception.contains("ConnectException")) {
                        result = new ApiResult(-1, "");
                    } else if (exception.contains("TimeoutException")) {
                        result = new ApiResult(-2, "");
                    } else {
                        result = new ApiResult(-4, "");
                    }
                    builder
                            .append("")
                            .append(result.getMessage())
                            .append('\n');
                    LogUtil.error(builder.toString());
                    handler.onError(result);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    handleResponse(builder, response, handler);
                }
            });
        } catch (Exception ex) {
            // Reached when building or enqueuing the request throws, for example when
            // Request.Builder rejects an invalid URL. The handler is then called synchronously
            // with -3.
            builder
                    .append("请求失败 <<< 发生异常 <<< ")
                    .append(ex.getMessage())
                    .append('\n');
            LogUtil.error(builder.toString());
            handler.onError(new ApiResult(-3, ""));
        }
    }

    /**
     * A result that is still null at the end means success, and any branch that sets it turns the
     * outcome into onError.
     */
    private static void handleResponse(final StringBuilder builder, Response response, final ApiHandler<JsonElement> handler) {
        ApiResult result = null;
        JsonObject json = null;
        try {
            if (response.isSuccessful()) {
                // string() reads the whole body and closes it, so this branch needs no separate
                // close.
                String s = response.body().string();
                builder
                        .append("")
                        .append(s)
                        .append('\n');

                // Strip the XML string wrapper around the encrypted payload
                s = s.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                s = s.replace("</string>", "");
                try {
                    // A reply that fails to decrypt, or that decrypts to nothing, is parsed as an
                    // empty JSON object rather than treated as an error.
                    s = DesUtils.decrypt(s);
                    if (s.isEmpty()) {
                        s = "{}";
                    }
                } catch (Exception ex) {
                    s = "{}";
                }
                // If the decrypted text is not a JSON object, parse or getAsJsonObject throws, and
                // the Throwable catch turns this into -4.
                json = new JsonParser().parse(s).getAsJsonObject();
                builder
                        .append(JsonFormatUtils.format(s))
                        .append('\n');
                // -99 signals an expired session
                if (ServiceResponseUtils.getEnumCode(json) == -99) {
                    if (AppContextHolder.context != null) {
                        AppContextHolder.context.sendBroadcast(new Intent("action.tc.session.expired"));
                    }
                }
                // A service code of zero or below is an application error, reported with code 1
                // and the server's description. A -99 reply therefore both broadcasts and fails.
                if (ServiceResponseUtils.getEnumCode(json) <= 0) {
                    result = new ApiResult(1, ServiceResponseUtils.getEnumDesc(json));
                }
            } else {
                // A non-2xx reply carries its HTTP status as the code (for example 500), and its
                // unread body is closed here.
                result = new ApiResult(response.code(), "");
                response.close();
            }
        } catch (Throwable th) {
            result = new ApiResult(-4, "");
        }
        if (result != null) {
            builder
                    .append("")
                    .append(result.getMessage())
                    .append('\n');
            LogUtil.error(builder.toString());
            handler.onError(result);
        } else {
            LogUtil.info(builder.toString());
            handler.onSuccess(json);
        }

    }

    /**
     * Handles the request and reply the same way as postAsync but blocks the calling thread until
     * a reply or a timeout. The handler runs on this thread before the method returns, and the
     * return value is true only when onSuccess was called.
     */
    public static boolean postSync(String url, String postBody, final ApiHandler<JsonElement> handler) {
        JsonObject json = null;
        ApiResult result = null;
        Response response;
        final StringBuilder builder = new StringBuilder();
        try {
            String requestJson = DesUtils.decrypt(postBody);
            builder
                    .append("")
                    .append(url)
                    .append('\n')
                    .append(JsonFormatUtils.format(requestJson))
                    .append('\n');
        } catch (Exception ex) {
            builder
                    .append("")
                    .append(ex.getMessage())
                    .append('\n');
        }

        try {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody);
            Request request = new Request.Builder().url(url).post(requestBody).build();
            // Connection and timeout errors thrown here are not told apart as they are in
            // postAsync. Like request-building failures, they reach the Throwable catch and become
            // -4.
            response = getInstance().client.newCall(request).execute();
            if (response.isSuccessful()) {
                String s = response.body().string();
                builder
                        .append("")
                        .append(s)
                        .append('\n');

                s = s.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                s = s.replace("</string>", "");
                try {
                    s = DesUtils.decrypt(s);
                    if (s.isEmpty()) {
                        s = "{}";
                    }
                } catch (Exception ex) {
                    s = "{}";
                }
                json = new JsonParser().parse(s).getAsJsonObject();
                builder
                        .append(JsonFormatUtils.format(s))
                        .append('\n');
                if (ServiceResponseUtils.getEnumCode(json) == -99) {
                    if (AppContextHolder.context != null) {
                        AppContextHolder.context.sendBroadcast(new Intent("action.tc.session.expired"));
                    }
                }
                if (ServiceResponseUtils.getEnumCode(json) <= 0) {
                    result = new ApiResult(1, ServiceResponseUtils.getEnumDesc(json));
                }
            } else {
                result = new ApiResult(response.code(), "");
                response.close();
            }
        } catch (Throwable ex) {
            result = new ApiResult(-4, "");
        }
        if (result != null) {
            builder
                    .append("")
                    .append(result.getMessage())
                    .append('\n');
            LogUtil.error(builder.toString());
            handler.onError(result);
        } else {
            LogUtil.info(builder.toString());
            handler.onSuccess(json);
        }
        return result == null;
    }
}

package com.zenririo.tcsdk.voc.conf.net;

import com.eltario.android.utils.DesUtils;
import com.eltario.teamcall.bussiness.http.QuotedJson;
import com.zenririo.tcsdk.voc.util.Logger;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP calls to the MsgIo server, in the app's wire format: the JSON is DES-encrypted,
 * Base64-encoded and posted as a JSON string literal; the reply comes in a WCF string wrapper.
 */
public class HttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client is shared by all calls. Connecting, reading and writing may each take up to 12
     * seconds.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build();

    /** Posts the plain JSON and returns the plain JSON reply, or "" when the call fails. */
    public static String post(String url, String json) {
        // A non-2xx reply or any exception, including a failed decrypt, gives ""; callers treat
        // that as no reply.
        try {
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(JSON, QuotedJson.of(json).toJsonLiteral())).build();
            Response response = client.newCall(request).execute();
            try {
                if (!response.isSuccessful()) {
                    return "";
                }
                String s = response.body().string();
                // The wrapper is stripped before decrypting, because decrypt expects only the
                // encoded text.
                s = s.replace("<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">", "");
                s = s.replace("</string>", "");
                return DesUtils.decrypt(s);
            } finally {
                // Closing releases the connection on every path, including the early "" return.
                response.close();
            }
        } catch (Exception e) {
            Logger.error("http post " + url + " failed: " + e);
            return "";
        }
    }
}

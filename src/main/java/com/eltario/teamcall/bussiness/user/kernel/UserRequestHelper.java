/*
 * Builds and sends the user module's JSON requests to the server. Each method creates a protocol
 * payload and wraps it in a `WholeParcel` with a value from `UserBootstrap.nextSequence()`, a
 * numeric code fixed per method, the stored HTTP session id, and either the phone number or the
 * stored user id. The parcel is serialized through `QuotedJson` and posted with `HttpClient`. The
 * target is read from `UserPreferences.getMajorUrl()` at send time, except in `checkVersion`. Most
 * methods unwrap the reply's service object via `ServiceResponseUtils` for the callback. The
 * `Disposable`-returning methods run on RxJava's io scheduler and parse specific fields
 * themselves.
 */
package com.eltario.teamcall.bussiness.user.kernel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltario.android.utils.LogUtil;
import com.eltario.android.utils.ServiceResponseUtils;
import com.eltario.teamcall.bussiness.absprotocol.WholeParcel;
import com.eltario.teamcall.bussiness.absprotocol.impl.DefaultTransaction;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.callback.ApiHandler;
import com.eltario.teamcall.bussiness.http.HttpClient;
import com.eltario.teamcall.bussiness.http.QuotedJson;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.protocol.App_CheckVerifyCode;
import com.eltario.teamcall.bussiness.user.protocol.App_Login;
import com.eltario.teamcall.bussiness.user.protocol.App_SetNewPwd;
import com.eltario.teamcall.bussiness.user.protocol.App_SetPwd;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_AddReferralCode;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_CheckBalance;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_CheckVersion;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_GetFirstMF;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_GetReferralCode;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_GetRegisterUser;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_GetVerCode;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_SearchBalance;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_UpdateUserInfo;
import com.eltario.teamcall.bussiness.user.protocol.HTTP_UserFeedBack;
import com.eltario.teamcall.bussiness.user.protocol.PayQueryOrder;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

class UserRequestHelper {

    /**
     * 获取验证码
     */
    public static void requestVerCode(final String tel, final int scene, final int appType, final ApiCallback<JsonObject> callback) {
        // The transaction carries the phone number rather than a stored user id, the same as
        // `checkVerifyCode` and `login`. Every request takes one value from
        // `UserBootstrap.nextSequence()` when its parcel is built.
        HTTP_GetVerCode httpGetVerCode = new HTTP_GetVerCode(tel, scene, appType);
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197881345L,
                DefaultTransaction.create(UserPreferences.getHttpSessionId(), tel),
                httpGetVerCode);
        sendRequest(QuotedJson.of(wholeParcel.toJson()), callback);
    }

    /**
     * 校验验证码
     */
    public static void checkVerifyCode(final String tel, final String verifyCode, final int scene, final String verifyToken, final int appType, final ApiCallback<JsonObject> callback) {
        // All five arguments go straight into the payload. The caller supplies the `verifyToken`
        // and the scene, which are not read from preferences here.
        App_CheckVerifyCode app_checkVerifyCode = new App_CheckVerifyCode(tel, verifyCode, scene, verifyToken, appType);
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197881349L,
                DefaultTransaction.create(UserPreferences.getHttpSessionId(), tel),
                app_checkVerifyCode);
        sendRequest(QuotedJson.of(wholeParcel.toJson()), callback);
    }

    /**
     * 设置新密码
     */
    public static void setNewPassword(final String tel, final String verifyToken, final String newPwd, final ApiCallback<JsonObject> callback) {
        App_SetNewPwd app_setNewPwd = new App_SetNewPwd(tel, verifyToken, newPwd);
        // Unlike the verification calls, the transaction uses the stored user id, so it sends
        // whatever `UserPreferences` holds at call time, which is the empty string if no id was
        // stored.
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197881350L,
                DefaultTransaction.create(UserPreferences.getHttpSessionId(), UserPreferences.getUserId()),
                app_setNewPwd);
        sendRequest(QuotedJson.of(wholeParcel.toJson()), callback);
    }

    /**
     * 登录，在新线程中先加载路由再发送请求
     */
    public static void login(final int autoLogin, final String tel, final String encryptedPwd, final String clientId, final String iosTokenId, final int cos, final String routerType,
                      final ApiCallback<JsonObject> callback) {
        // The router load and the login request run in that order on a new plain thread, off the
        // caller's thread. The parcel is built only after `loadRouterHttp` returns, so the session
        // id and major URL read afterwards reflect any values it stored. The callback is reached
        // from this thread's request.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserBootstrap.loadRouterHttp(tel, "");
                App_Login app_login = new App_Login(autoLogin, tel, encryptedPwd, clientId, iosTokenId, cos, routerType, 0);
                WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                        2197881347L,
                        DefaultTransaction.create(UserPreferences.getHttpSessionId(), tel),
                        app_login);
                sendRequest(QuotedJson.of(wholeParcel.toJson()), callback);
            }
        }).start();
    }


    /**
     * 设置密码
     */
    public static void setPassword(final String tel, final String verifyCode, final int scene, final String verifyToken, final String encryptedPwd, final ApiCallback<JsonObject> callback) {
        // Like `setNewPassword`, this puts the stored user id in the transaction while the phone
        // number travels inside the payload.
        App_SetPwd app_setPwd = new App_SetPwd(tel, verifyCode, scene, verifyToken, encryptedPwd);
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197881348L,
                DefaultTransaction.create(UserPreferences.getHttpSessionId(), UserPreferences.getUserId()),
                app_setPwd);
        sendRequest(QuotedJson.of(wholeParcel.toJson()), callback);
    }

    /**
     * Has the same parcel shape and callback wiring as `getFirstMF`, but it posts with `postSync`
     * instead of `postAsync` and takes an array of phone numbers as its payload.
     */
    public static void getRegisterUser(final String[] telNos, final ApiCallback<JsonObject> callback){

        HTTP_GetRegisterUser httpAppGetRegisterUser = new HTTP_GetRegisterUser(telNos);
        // This overload of `WholeParcel.create` takes the session id and user id as separate
        // arguments instead of a `DefaultTransaction`. Every method from here on uses this form.
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197882626L,
                UserPreferences.getHttpSessionId(), UserPreferences.getUserId(),
                httpAppGetRegisterUser);
        final QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
        HttpClient.postSync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
               callback.onSuccess(ServiceResponseUtils.getServiceObject(jsonElement));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Sends only the integer `mfType` and hands the reply's service object to the callback
     * unchanged.
     */
    public static void getFirstMF( final int mfType, final ApiCallback<JsonObject> callback){

        HTTP_GetFirstMF httpAppGetFirstMF = new HTTP_GetFirstMF(mfType);
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197882625L,
                UserPreferences.getHttpSessionId(), UserPreferences.getUserId(),
                httpAppGetFirstMF);
        final QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
        HttpClient.postAsync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                callback.onSuccess(ServiceResponseUtils.getServiceObject(jsonElement));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Shared sender for `requestVerCode`, `checkVerifyCode`, `setNewPassword`, `login` and
     * `setPassword`. It reads the major URL when called, which in `login` is after
     * `loadRouterHttp` has returned. On success the service object is unwrapped for the callback.
     * Error results are passed on unchanged.
     */
    private static void sendRequest(QuotedJson quotedJson, final ApiCallback<JsonObject> callback) {
        HttpClient.postAsync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                callback.onSuccess(ServiceResponseUtils.getServiceObject(jsonElement));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Wraps the `postSync` call in an Observable subscribed on the io scheduler, so building and
     * sending the parcel leaves the caller's thread. No `observeOn` is applied, so both consumers,
     * and so the callback, run on the io thread. The returned `Disposable` lets the caller dispose
     * the subscription.
     */
    static Disposable searchBalance(final ApiCallback<Float> callback) {

        return Observable.create(new ObservableOnSubscribe<Float>() {
            @Override
            public void subscribe(final ObservableEmitter<Float> emitter) {
                HTTP_SearchBalance httpSearchBalance = new HTTP_SearchBalance();
                WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                        2197881603L,
                        UserPreferences.getHttpSessionId(), UserPreferences.getUserId(),
                        httpSearchBalance);
                final QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
                HttpClient.postSync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement jsonElement) {

                        // A reply without a balance object is reported to the callback as
                        // ApiResult -4, and nothing is emitted, so the success consumer does not
                        // run for it.
                        JsonObject service = jsonElement.getAsJsonObject().getAsJsonObject("service");
                        if(!service.has("balance") || !service.get("balance").isJsonObject()){
                            callback.onError(new ApiResult(-4,""));
                            return;
                        }

                        // 余额 = 基数 × 10 的幂次
                        int power = service.getAsJsonObject("balance").getAsJsonPrimitive("").getAsInt();
                        double base = service.getAsJsonObject("balance").getAsJsonPrimitive("").getAsInt();
                        // `Math.pow` returns a double, and the product is narrowed to float before
                        // it is emitted.
                        float balance = (float) (Math.pow(10.0, power) * base);
                        emitter.onNext(balance);
                    }

                    @Override
                    public void onError(ApiResult result) {
                        // Server errors go to the callback directly. `onComplete` then ends the
                        // stream without a value, so neither consumer below runs.
                        callback.onError(result);
                        emitter.onComplete();
                    }
                });
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Consumer<Float>() {
            @Override
            public void accept(Float balance) throws Exception {
                // Runs once per emitted balance and also logs the value at warn level.
                callback.onSuccess(balance);
                LogUtil.warn("" + balance);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Receives any Throwable that reaches the stream's error path. The original is
                // only logged, and the callback sees the single code -4.
                LogUtil.error(throwable);
                callback.onError(new ApiResult(-4,""));
            }
        });
    }

    /**
     * Success does not inspect the service content: any successful reply emits true. On a server
     * error this method calls `onComplete` before `callback.onError`, the reverse order from
     * `searchBalance` and `queryPayOrder`.
     */
    static Disposable addReferralCode(final String tel, final String referralCode, final ApiCallback<Boolean> callback) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) {
                HTTP_AddReferralCode addReferralCode = new HTTP_AddReferralCode(tel,referralCode);
                WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                        2197881605L,
                        UserPreferences.getHttpSessionId(), UserPreferences.getUserId(),
                        addReferralCode);
                final QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
                HttpClient.postSync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement jsonElement) {

                        jsonElement.getAsJsonObject().getAsJsonObject("service");
                        emitter.onNext(true);
                    }

                    @Override
                    public void onError(ApiResult result) {
                        emitter.onComplete();
                        callback.onError(result);
                    }
                });
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean bool) throws Exception {
                // Always receives true, since that is the only value the subscribe body emits.
                callback.onSuccess(bool);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                LogUtil.error(throwable);
                // As in `searchBalance`, any error on the stream is logged and collapsed into
                // ApiResult -4.
                callback.onError(new ApiResult(-4,""));
            }
        });
    }

    /**
     * Runs on the io scheduler like `searchBalance`. The callback receives the referral code
     * string or an error.
     */
    static Disposable getReferralCode(final String tel, final ApiCallback<String> callback) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                HTTP_GetReferralCode getReferralCode = new HTTP_GetReferralCode(tel);
                WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                        2197881606L,
                        UserPreferences.getHttpSessionId(), UserPreferences.getUserId(),
                        getReferralCode);
                final QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
                HttpClient.postSync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement jsonElement) {
                        JsonObject service = jsonElement.getAsJsonObject().getAsJsonObject("service");
                        // If `referralcode` is missing, Gson's `get` returns null and the
                        // `getAsString` call throws NullPointerException.
                        String referralCode = service.get("referralcode").getAsString();
                        emitter.onNext(referralCode);
                    }

                    @Override
                    public void onError(ApiResult result) {
                        emitter.onComplete();
                        callback.onError(result);
                    }
                });
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String referralCode) throws Exception {
                callback.onSuccess(referralCode);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                LogUtil.error(throwable);
                callback.onError(new ApiResult(-4,""));
            }
        });
    }

    /**
     * Emits the integer `enumcode` from the service's `payrlt` object.
     */
    static Disposable queryPayOrder(final String order, final ApiCallback<Integer> callback) {
        return Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(final ObservableEmitter<Integer> emitter) {
                PayQueryOrder payQueryOrder = new PayQueryOrder(order);
                WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                        2231439363L,
                        UserPreferences.getHttpSessionId(), UserPreferences.getUserId(),
                        payQueryOrder);
                final QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
                HttpClient.postSync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement jsonElement) {

                        JsonObject service = jsonElement.getAsJsonObject().getAsJsonObject("service");
                        // A missing or non-object `payrlt` is reported as ApiResult -4 without
                        // emitting, matching the balance check in `searchBalance`.
                        if(!service.has("payrlt") || !service.get("payrlt").isJsonObject()){
                            callback.onError(new ApiResult(-4,""));
                            return;
                        }

                        int enumCode = service.getAsJsonObject("payrlt").getAsJsonPrimitive("enumcode").getAsInt();
                        emitter.onNext(enumCode);
                    }

                    @Override
                    public void onError(ApiResult result) {
                        callback.onError(result);
                        emitter.onComplete();
                    }
                });
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer val) throws Exception {
                callback.onSuccess(val);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any error on the stream is logged and the callback gets -4, the same as the
                // other Observable-based methods.
                LogUtil.error(throwable);
                callback.onError(new ApiResult(-4,""));
            }
        });
    }

    /**
     * Unlike `searchBalance`, this posts with `postAsync` directly, does no parsing, and hands the
     * service object to the callback as a JsonElement.
     */
    static void checkBalance(final ApiCallback<JsonElement> callback) {
        HTTP_CheckBalance httpCheckBalance = new HTTP_CheckBalance();
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197881601L,
                UserPreferences.getHttpSessionId(),
                UserPreferences.getUserId(),
                httpCheckBalance);
        final QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
        HttpClient.postAsync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                callback.onSuccess(ServiceResponseUtils.getServiceObject(jsonElement));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }

    /**
     * 更新用户信息
     */
    static void updateUserInfo(String name, final ApiCallback<JsonElement> callback) {
        // Sends only the new name. This method does not write any value into `UserPreferences`.
        HTTP_UpdateUserInfo httpUpdateUserInfo = new HTTP_UpdateUserInfo(name);
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197881602L,
                UserPreferences.getHttpSessionId(),
                UserPreferences.getUserId(),
                httpUpdateUserInfo);
        QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
        HttpClient.postAsync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                callback.onSuccess(ServiceResponseUtils.getServiceObject(jsonElement));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }

    /**
     * The only request here that posts to a URL given by the caller instead of `getMajorUrl()`, so
     * it does not depend on a stored major URL. The version code is sent as a string.
     */
    static void checkVersion(String url, String versionCode, final ApiCallback<JsonObject> callback) {
        HTTP_CheckVersion httpCheckVersion = new HTTP_CheckVersion(versionCode);
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197881089L,
                UserPreferences.getHttpSessionId(),
                UserPreferences.getUserId(),
                httpCheckVersion);
        QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
        HttpClient.postAsync(url, quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                callback.onSuccess(ServiceResponseUtils.getServiceObject(jsonElement));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Sends the feedback text as given and passes the reply's service object to the callback.
     */
    static void userFeedBack(String feedBackInfo, final ApiCallback<JsonObject> callback) {
        HTTP_UserFeedBack httpUserFeedBack = new HTTP_UserFeedBack(feedBackInfo);
        WholeParcel wholeParcel = WholeParcel.create(UserBootstrap.nextSequence(),
                2197881090L,
                UserPreferences.getHttpSessionId(),
                UserPreferences.getUserId(),
                httpUserFeedBack);
        QuotedJson quotedJson = QuotedJson.of(wholeParcel.toJson());
        HttpClient.postAsync(UserPreferences.getMajorUrl(), quotedJson.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement jsonElement) {
                callback.onSuccess(ServiceResponseUtils.getServiceObject(jsonElement));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }

}

/*
 * Public facade for user account operations. Each static method forwards its arguments unchanged
 * to UserRequestHelper, and results reach the caller through the typed ApiCallback. Most methods
 * return nothing, while searchBalance, addReferralCode, getReferralCode and queryPayOrder pass
 * back the RxJava Disposable the helper returns. The login here is a caller-driven path;
 * UserBootstrap.login builds its own login request and does not call this class.
 */
package com.eltario.teamcall.bussiness.user.kernel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltario.teamcall.bussiness.callback.ApiCallback;

public final class UserApi {

    public static void getFirstMF(int mfType, ApiCallback<JsonObject> callback) {
        UserRequestHelper.getFirstMF(mfType, callback);
    }

    public static void getRegisterUser(String[] telNos, ApiCallback<JsonObject> callback) {
        UserRequestHelper.getRegisterUser(telNos, callback);
    }

    public static void requestVerCode(String tel, int scene, int appType, ApiCallback<JsonObject> callback) {
        UserRequestHelper.requestVerCode(tel, scene, appType, callback);
    }

    public static void checkVerifyCode(String tel, String verifyCode, int scene, String verifyToken, int appType, ApiCallback<JsonObject> callback) {
        UserRequestHelper.checkVerifyCode(tel, verifyCode, scene, verifyToken, appType, callback);
    }

    public static void setNewPassword(String tel, String verifyToken, String newPwd, ApiCallback<JsonObject> callback) {
        UserRequestHelper.setNewPassword(tel, verifyToken, newPwd, callback);
    }

    /**
     * autoLogin, cos and routerType are forwarded exactly as given, and no value here is read from
     * UserPreferences.
     */
    public static void login(int autoLogin, String tel, String encryptedPwd, String clientId, String iosTokenId, int cos, String routerType, ApiCallback<JsonObject> callback) {
        UserRequestHelper.login(autoLogin, tel, encryptedPwd, clientId, iosTokenId, cos, routerType, callback);
    }

    public static void setPassword(String tel, String verifyCode, int scene, String verifyToken, String encryptedPwd, ApiCallback<JsonObject> callback) {
        UserRequestHelper.setPassword(tel, verifyCode, scene, verifyToken, encryptedPwd, callback);
    }

    /**
     * These four methods return the helper's Disposable. Disposing it ends the RxJava subscription
     * behind the call, so a caller that outlives the request can release it.
     */
    public static io.reactivex.disposables.Disposable searchBalance(ApiCallback<Float> callback) {
        return UserRequestHelper.searchBalance(callback);
    }

    public static io.reactivex.disposables.Disposable addReferralCode(String tel, String referralCode, ApiCallback<Boolean> callback) {
        return UserRequestHelper.addReferralCode(tel, referralCode, callback);
    }

    public static io.reactivex.disposables.Disposable getReferralCode(String tel, ApiCallback<String> callback) {
        return UserRequestHelper.getReferralCode(tel, callback);
    }

    public static io.reactivex.disposables.Disposable queryPayOrder(String orderId,
                                               ApiCallback<Integer> callback) {
        return UserRequestHelper.queryPayOrder(orderId, callback);
    }

    /**
     * Delivers a raw JsonElement, whereas searchBalance hands the callback a Float.
     */
    public static void checkBalance(ApiCallback<JsonElement> callback) {
        UserRequestHelper.checkBalance(callback);
    }

    public static void updateUserInfo(String name, ApiCallback<JsonElement> callback) {
        UserRequestHelper.updateUserInfo(name, callback);
    }

    /**
     * The target url is supplied by the caller and is not the stored major URL.
     */
    public static void checkVersion(String url, String versionCode, ApiCallback<JsonObject> callback) {
        UserRequestHelper.checkVersion(url, versionCode, callback);
    }

    public static void userFeedBack(String feedBackInfo, ApiCallback<JsonObject> callback) {
        UserRequestHelper.userFeedBack(feedBackInfo, callback);
    }

}

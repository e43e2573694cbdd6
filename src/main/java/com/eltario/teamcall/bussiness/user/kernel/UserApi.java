package com.eltario.teamcall.bussiness.user.kernel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltario.teamcall.bussiness.callback.ApiCallback;

public final class UserApi {

    public static void loadUserInfo(int version, ApiCallback<JsonObject> callback) {
        UserRequestHelper.getFirstMF(version, callback);
    }

    public static void loadUsers(String[] users, ApiCallback<JsonObject> callback) {
        UserRequestHelper.getRegisterUser(users, callback);
    }

    public static void loadContacts(String version, int pgsize, int pglastid, ApiCallback<JsonObject> callback) {
        UserRequestHelper.requestVerCode(version, pgsize, pglastid, callback);
    }

    public static void updateUserProfile(String tel, String code, int newMobile, String newPwd, int type, ApiCallback<JsonObject> callback) {
        UserRequestHelper.checkVerifyCode(tel, code, newMobile, newPwd, type, callback);
    }

    public static void modifyUser(String verifycode, String phoneName, String phoneVer, ApiCallback<JsonObject> callback) {
        UserRequestHelper.setNewPassword(verifycode, phoneName, phoneVer, callback);
    }

    public static void submitFeedback(int onlymsg, String firstname, String firstnumber, String logmsg, String desc, int sendtype, String crashdesc, ApiCallback<JsonObject> callback) {
        UserRequestHelper.login(onlymsg, firstname, firstnumber, logmsg, desc, sendtype, crashdesc, callback);
    }

    public static void bindPhone(String telno, String usetel, int isanony, String telnos, String content, ApiCallback<JsonObject> callback) {
        UserRequestHelper.setPassword(telno, usetel, isanony, telnos, content, callback);
    }

    public static io.reactivex.disposables.Disposable observeProgress(ApiCallback<Float> callback) {
        return UserRequestHelper.searchBalance(callback);
    }

    public static io.reactivex.disposables.Disposable isRegistered(String telnos, String dataloaded, ApiCallback<Boolean> callback) {
        return UserRequestHelper.addReferralCode(telnos, dataloaded, callback);
    }

    public static io.reactivex.disposables.Disposable fetchCode(String dataloaded, ApiCallback<String> callback) {
        return UserRequestHelper.getReferralCode(dataloaded, callback);
    }

    public static io.reactivex.disposables.Disposable countUnread(String telnos,
                                               ApiCallback<Integer> callback) {
        return UserRequestHelper.queryPayOrder(telnos, callback);
    }

    public static void loadAllConfig(ApiCallback<JsonElement> callback) {
        UserRequestHelper.checkBalance(callback);
    }

    public static void loadUserConfig(String sercfgVer, ApiCallback<JsonElement> callback) {
        UserRequestHelper.updateUserInfo(sercfgVer, callback);
    }

    public static void updateUserField(String baseNick, String nowNick, ApiCallback<JsonObject> callback) {
        UserRequestHelper.checkVersion(baseNick, nowNick, callback);
    }

    public static void deleteUser(String telnos, ApiCallback<JsonObject> callback) {
        UserRequestHelper.userFeedBack(telnos, callback);
    }

}

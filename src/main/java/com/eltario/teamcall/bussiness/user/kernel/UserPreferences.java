/*
 * Keeps the user module's settings in one private SharedPreferences file behind static getters and
 * setters, so every caller shares the single `prefs` instance. `initPreferences` has to run first,
 * because each accessor dereferences `prefs` directly, and `prefs` stays null until that call
 * succeeds. Global values use fixed keys. Per-account or per-key values join the argument onto a
 * fixed prefix or suffix. Getters fall back to a built-in default when the key is absent. Setters
 * persist with either `commit()` or `apply()`, chosen per method.
 */
package com.eltario.teamcall.bussiness.user.kernel;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltario.android.utils.LogUtil;

import java.util.Set;
import java.util.UUID;

public class UserPreferences {

    /**
     * Shared by all accessors. It is null until `initPreferences` succeeds, and any getter or
     * setter called before then throws NullPointerException. A failed init leaves the field
     * holding whatever it held before.
     */
    private static SharedPreferences prefs = null;

    public static void setRouterType(String routerType) {
        // `commit()` writes to disk before returning and gives back a success boolean, which is
        // discarded here and in the other `commit()` setters.
        prefs.edit().putString("http_routertype", routerType).commit();
    }

    public static String getRouterType() {
        // Reads as the empty string until a router type has been committed.
        return prefs.getString("http_routertype", "");
    }

    /**
     * Opens the named preferences file in MODE_PRIVATE. Exceptions are logged and swallowed, so
     * the caller gets no failure signal, and a later accessor call fails instead if `prefs` is
     * still null.
     */
    public static void initPreferences(Context context) {
        try {
            prefs = context.getSharedPreferences("sp_name_in_user_module_share_holder",
                    Context.MODE_PRIVATE);
        } catch (Exception exception) {
            LogUtil.error(exception);
        }
    }

    /**
     * The key is the account followed by "_user_name", so account "acct1" gives "acct1_user_name".
     * A null account becomes the text "null" in the key, by Java string concatenation.
     */
    public static void setUserName(String account, String username) {
        prefs.edit().putString(account + "_user_name", username).commit();
    }

    public static String getUserName(String account) {
        return prefs.getString(account + "_user_name", "");
    }

    public static void setAuth(boolean auth) {
        prefs.edit().putBoolean("auth", auth).commit();
    }

    public static boolean isAuth() {
        return prefs.getBoolean("auth", false);
    }

    /**
     * Lazily creates the client id. If the stored value is empty, a random UUID has its four
     * dashes removed, leaving 36 − 4 = 32 hex characters, and that value is committed. Later calls
     * then return the same id until the preference is cleared.
     */
    public static String getClientId()
    {
        String cid = prefs.getString("clientid","");
        if(cid.isEmpty())
        {
            cid = UUID.randomUUID().toString().replaceAll("-","");
            prefs.edit().putString("clientid",cid).commit();
        }
        return cid;
    }

    public static String getMajorUrl() {
        return prefs.getString("major_url", "");
    }

    public static void setMajorUrl(String majorUrl) {
        prefs.edit().putString("major_url", majorUrl).commit();
    }

    public static String getLoginTel() {
        return prefs.getString("login_tel", "");
    }

    public static void setLoginTel(String loginTel) {
        // The only setter here that turns null into the empty string before storing it.
        if(loginTel == null)
            loginTel = "";
        prefs.edit().putString("login_tel", loginTel).commit();
    }

    public static String getLoginPwd() {
        return prefs.getString("login_pwd", "");
    }

    public static void setLoginPwd(String loginPwd) {
        prefs.edit().putString("login_pwd", loginPwd).commit();
    }

    /**
     * Returns 0 when nothing has been stored for the account.
     */
    public static long getGpVersion(String account) {
        return prefs.getLong(account + "_gp_version", 0);
    }

    public static void setGpVersion(String account,long gpVersion) {
        prefs.edit().putLong(account + "_gp_version", gpVersion).commit();
    }

    public static void setUserId(String userId)
    {
        prefs.edit().putString("userid",userId).commit();
    }

    public static String getUserId()
    {
        return prefs.getString("userid", "");
    }

    public static void setHttpSessionId(long sid)
    {
        prefs.edit().putLong("http_sessionid",sid).commit();
    }

    public static long getHttpSessionId()
    {
        // Returns 0 until a session id has been committed. The request code reads this value for
        // every parcel it builds.
        return prefs.getLong("http_sessionid",0);
    }

    public static void setTcpSessionId(long sid)
    {
        prefs.edit().putLong("tcp_sessionid",sid).commit();
    }

    public static void setSeqId(String key,String seqId){
        prefs.edit().putString(key + "_seqid",seqId).commit();
    }

    public static float getBalance(String account){
        // Stored as a float and read back as 0 for an account with no stored balance.
        return prefs.getFloat(account + "_balance",0);
    }

    public static void setBalance(String account,float balance){
        prefs.edit().putFloat(account + "_balance",balance).commit();
    }

    public static void setAppUrlSet(Set<String> urls){
        // `apply()` updates the in-memory values at once and writes to disk in the background,
        // unlike the `commit()` setters, which write before returning.
        prefs.edit().putStringSet("app_url_set",urls).apply();
    }

    public static Set<String> getAppUrlSet(){
        // Returns null rather than an empty set when nothing is stored, so callers must check for
        // null.
        return prefs.getStringSet("app_url_set",null);
    }

    public static void setLastLoginTel(String phone){
        prefs.edit().putString("last_login_tel",phone).apply();
    }

    public static String getLastLoginTel(){
        return prefs.getString("last_login_tel","");
    }

    public static void setConfMaxMembers(String account,int maxMembers){
        // This key puts the prefix before the account, e.g. "ConfMaxMembersacct1", the reverse of
        // the account-first keys above. A read only finds the value through the getter that builds
        // the same key.
        prefs.edit().putInt("ConfMaxMembers" + account,maxMembers).apply();
    }

    public static int getConfMaxMembers(String account){
        // Defaults to 16 when unset. The matching minimum defaults to 2.
        return prefs.getInt("ConfMaxMembers" + account,16);
    }

    public static void setConfMinMembers(String account,int minMembers){
        prefs.edit().putInt("ConfMinMembers" + account,minMembers).apply();
    }

    public static int getConfMinMembers(String account){
        return prefs.getInt("ConfMinMembers" + account,2);
    }

    public static void setWebRouter(String account,String val){
        prefs.edit().putString("Webrouter" + account,val).apply();
    }

    public static String getWebRouter(String account){
        // Falls back to a built-in router URL when the account has none stored.
        return prefs.getString("Webrouter" + account,"http://web.example:20188/router.ashx");
    }

    public static void setWebPayUrl(String account,String val){
        prefs.edit().putString("WebpayUrl" + account, val).apply();
    }

    public static void setFeaturesUrl(String account,String val){
        prefs.edit().putString("FeaturesUrl" + account, val).apply();
    }

    public static void setAgreementUrl(String account,String val){
        prefs.edit().putString("AgreementUrl" + account, val).apply();
    }

    public static void setHelpUrl(String account,String val){
        prefs.edit().putString("HelpUrl" + account, val).apply();
    }

    public static void setConfLogMaxCount(String account,int count){
        prefs.edit().putInt("ConfLogMaxCount" + account,count).apply();
    }

    public static int getConfLogMaxCount(String account){
        // Defaults to 100 when unset.
        return prefs.getInt("ConfLogMaxCount" + account,100);
    }

    public static void setSercfgVer(String account,String sercfgVer){
        prefs.edit().putString("sercfgver" + account,sercfgVer).apply();
    }

    public static String getSercfgVer(String account){
        // Defaults to the string "0", so an account with no stored value reads as version "0".
        return prefs.getString("sercfgver" + account,"0");
    }

    public static void setSessionExpire(int sessionExpire){
        prefs.edit().putInt("SessionExpire", sessionExpire).commit();
    }

    public static int getSessionExpire(){
        // Defaults to 24 when unset.
        return prefs.getInt("SessionExpire", 24);
    }

    public static void setLastLoginTime(long loginTime){
        prefs.edit().putLong("LastLoginTime",loginTime).commit();
    }

    public static long getLastLoginTime(){
        return prefs.getLong("LastLoginTime",0);
    }

    public static void setVerName(String verName)
    {
        prefs.edit().putString("vername",verName).commit();
    }

    public static void setLoginTag(boolean loginTag){
        prefs.edit().putBoolean("logintag",loginTag).commit();
    }

    public static boolean isLoginTag(){
        // Defaults to true, so it reads as true until `setLoginTag(false)` has been committed.
        return prefs.getBoolean("logintag",true);
    }

    public static void setIncomingName(String incomingName){
       prefs.edit().putString("incomingname",incomingName).commit();
    }

    public static String getIncomingName(){
        return prefs.getString("incomingname","");
    }

    public static void setIncomingPhones(Set<String> incomingPhones){
        prefs.edit().putStringSet("incomingphones",incomingPhones).commit();
    }

    public static Set<String> getIncomingPhones(){
        return prefs.getStringSet("incomingphones",null);
    }

    public static void setAllowCall(String key,boolean allowCall){
        // The key is "allowcall" followed by the given key. An absent entry reads as false.
        prefs.edit().putBoolean("allowcall" + key,allowCall).apply();
    }

    public static boolean isAllowCall(String key){
        return prefs.getBoolean("allowcall" + key, false);
    }

    public static void setNoteShow(String key,boolean noteShow){
        prefs.edit().putBoolean("noteshow" + key,noteShow).apply();
    }

    public static boolean isNoteShow(String key){
        // Absent entries read as false. The matching text from `getNoteStr` reads as empty.
        return prefs.getBoolean("noteshow" + key,false);
    }

    public static void setNoteStr(String key,String noteStr){
        prefs.edit().putString("notestr" + key,noteStr).apply();
    }

    public static String getNoteStr(String key){
        return prefs.getString("notestr" + key,"");
    }

    public static void setConfSearchMark(boolean searchMark){
        prefs.edit().putBoolean("conf_search_mark",searchMark).commit();
    }

    public static boolean isConfSearchMark(){
        // Defaults to true until `false` is committed.
        return prefs.getBoolean("conf_search_mark",true);
    }

    public static void setUserTelNos(Set<String> userTelNos){
        prefs.edit().putStringSet("usertelnos",userTelNos).commit();
    }

    public static Set<String> getUserTelNos(){
        // Like the other string-set getters, returns null when nothing is stored.
        return prefs.getStringSet("usertelnos",null);
    }

    public static void setUpRegisterUserTime(long time){
        prefs.edit().putLong("upregisterusertime",time).commit();
    }

    public static long getUpRegisterUserTime(){
        // Defaults to 0L when no time has been stored.
        return prefs.getLong("upregisterusertime",0L);
    }

    public static void setOtherSms(String sms){
        prefs.edit().putString("othersms",sms).commit();
    }

    public static String getOtherSms(){
        return prefs.getString("othersms","");
    }

    public static void setAppointmentSms(String sms){
        prefs.edit().putString("appointmentsms",sms).commit();
    }

    public static String getAppointmentSms(){
        return prefs.getString("appointmentsms","");
    }

    public static int getConfPreAlarmLastKey()
    {
        // Defaults to 0 until a value is committed.
        return prefs.getInt("confPreAlarmLastKey",0);
    }

    public static void setConfPreAlarmLastKey(int value)
    {
        prefs.edit().putInt("confPreAlarmLastKey",value).commit();
    }

    public static boolean getDefaultFlag()
    {
        return prefs.getBoolean("",true);
    }

    public static void setDefaultFlag(boolean bFlag)
    {
        prefs.edit().putBoolean("",bFlag).commit();
    }

    public static void markFatalSdk()
    {
        prefs.edit().putBoolean("fatalsdkbool",true).commit();
    }

    public static int getPermissionCount(){
        // Defaults to 1 when unset.
        return prefs.getInt("permissioncount",1);
    }

    public static void setPermissionCount(int permissionCount){
        prefs.edit().putInt("permissioncount",permissionCount).commit();
    }

}

/*
 * Maps command numbers to readable names so that WholeParcel.toJson can log which request it is
 * sending. The numbers live in three private nested interfaces, and the static map is filled from
 * them once, when the class is initialised. Only a cmdid that has an entry here gets a log line;
 * any other cmdid is still sent, just without one.
 */
package com.eltario.teamcall.bussiness.absprotocol;

import java.util.HashMap;
import java.util.Map;

/**
 * <br>===========================================
 * <br>功能描述：命令号到请求名称的映射，用于发送请求时打印日志<br>
 * <br>===========================================
 */
final class CmdReqNameMap {

    /**
     * Filled through an anonymous HashMap subclass whose instance initialiser runs the puts. The
     * long constants are autoboxed, so every key is a Long and a lookup must pass a long or a
     * Long, since an Integer key never matches. The map is not wrapped as unmodifiable, so code in
     * this package can still change it, and HashMap gives no guarantee under concurrent writes.
     */
    static final Map<Long, String> dicmap = new HashMap<Long, String>() {{
        put(Cmd_UserConfig.HTTP_AddReferralCode, "HttpConfig.HTTP_AddReferralCode");
        put(Cmd_UserConfig.App_Heart_Req, "HttpConfig.App_Heart_Req");
        put(Cmd_UserConfig.App_Heart_Rsp, "HttpConfig.App_Heart_Rsp");
        put(Cmd_UserConfig.App_Login_Req, "HttpConfig.App_Login_Req");
        put(Cmd_UserConfig.App_Login_Rsp, "HttpConfig.App_Login_Rsp");
        put(Cmd_UserConfig.HTTP_CheckBalance, "HttpConfig.HTTP_CheckBalance");
        put(Cmd_UserConfig.HTTP_CheckVerCode_Req, "HttpConfig.HTTP_CheckVerCode_Req");
        put(Cmd_UserConfig.HTTP_CheckVersion, "HttpConfig.HTTP_CheckVersion");
        put(Cmd_UserConfig.HTTP_CheckBalance, "HttpConfig.HTTP_CheckBalance");
        put(Cmd_UserConfig.HTTP_GetAllAppCfg, "HttpConfig.HTTP_GetAllAppCfg");
        put(Cmd_UserConfig.HTTP_SearchBalance_Req, "HttpConfig.HTTP_SearchBalance_Req");
        put(Cmd_UserConfig.Http_Service_GetRouter, "HttpConfig.Http_Service_GetRouter");
        put(Cmd_UserConfig.Http_Service_GetRouterHttp, "HttpConfig.Http_Service_GetRouterHttp");
        put(Cmd_UserConfig.Http_Service_GetRouterSkt, "HttpConfig.Http_Service_GetRouterSkt");
        put(Cmd_UserConfig.Http_Service_GetRouterList, "HttpConfig.Http_Service_GetRouterList");
        put(Cmd_UserConfig.HTTP_UpdateUserInfo, "HttpConfig.HTTP_UpdateUserInfo");
        put(Cmd_UserConfig.Pay_QueryOrder, "HttpConfig.Pay_QueryOrder");

        // Logged names carry a group prefix; the user-config entries above use the prefix
        // HttpConfig.
        put(Cmd_CallRecord.HTTP_GetFullVocConfLog_Req, "CallRecord.HTTP_GetFullVocConfLog_Req");
        put(Cmd_CallRecord.HTTP_DelVocConfLog_Req, "CallRecord.HTTP_DelVocConfLog_Req");

        put(Cmd_Group.HTTP_AddGroup_Req, "Group.HTTP_AddGroup_Req");
        put(Cmd_Group.HTTP_DelGroup_Req, "Group.HTTP_DelGroup_Req");
        put(Cmd_Group.HTTP_GetGroups_Req, "Group.HTTP_GetGroups_Req");
        put(Cmd_Group.HTTP_GetGroupVer_Req, "Group.HTTP_GetGroupVer_Req");
        put(Cmd_Group.HTTP_UpdateGroupInfo_Req, "Group.HTTP_UpdateGroupInfo_Req");
        put(Cmd_Group.HTTP_UpdateGroupMember_Req, "Group.HTTP_UpdateGroupMember_Req");
    }};

    /**
     * Private, so these constants are reachable only inside this class; each field is implicitly
     * public static final.
     */
    private interface Cmd_CallRecord {

        long HTTP_DelVocConfLog_Req = 2197882114L;//会议记录管理	HTTP_DelVocConfLog_Req/Rsp
        long HTTP_GetFullVocConfLog_Req = 2197882113L;//会议记录管理	HTTP_GetFullVocConfLog_Req/Rsp
    }

    /**
     * Group commands; in the shown code these numbers serve only as map keys and are never parsed.
     */
    private interface Cmd_Group {

        long HTTP_AddGroup_Req = 2197881859L;//组管理		HTTP_AddGroup_Req/Rsp
        long HTTP_DelGroup_Req = 2197881860L;//组管理		HTTP_DelGroup_Req/Rsp
        long HTTP_GetGroups_Req = 2197881858L;//组管理		HTTP_GetGroups_Req/Rsp
        long HTTP_GetGroupVer_Req = 2197881857L;//组管理		HTTP_GetGroupVer_Req/Rsp
        long HTTP_UpdateGroupInfo_Req = 2197881862L;//组管理		HTTP_UpdateGroupInfo_Req/Rsp
        long HTTP_UpdateGroupMember_Req = 2197881861L;//组管理		HTTP_UpdateGroupMember_Req/Rsp
    }

    /**
     * Holds both request and response numbers, so App_Heart_Req and App_Heart_Rsp, for example,
     * are distinct keys and each logs under its own name.
     */
    private interface Cmd_UserConfig {

        long App_Heart_Req = 2197884929L;//app的心跳
        long App_Heart_Rsp = 2198016001L;//app的心跳	返回
        long App_Login_Req = 2197881347L;//应用登录
        long App_Login_Rsp = 2198012419L;//应用登录	返回
        long HTTP_AddReferralCode = 2197881605L;//添加推荐码
        long HTTP_CheckBalance = 2197881601L;//账户余额
        long HTTP_CheckVerCode_Req = 2197881346L;//应用登录	校验验证码
        long HTTP_CheckVersion = 2197881089L;//应用管理	检查版本号
        long HTTP_UserFeedBack = 2197881090L;//应用管理	用户反馈
        long HTTP_GetAllAppCfg = 2197881088L;//应用管理	GetAllAppCfg
        long HTTP_SearchBalance_Req = 2197881603L;//账户余额
        long Http_Service_GetRouter = 2197880833L;//获取最优连接
        long Http_Service_GetRouterHttp = 2197880836L;//获取HTTP连接
        long Http_Service_GetRouterSkt = 2197880837L;//获取Skt连接
        long Http_Service_GetRouterList = 2197880834L;//获取连接列表
        long HTTP_UpdateUserInfo = 2197881602L;//更新用户信息
        long HTTP_GetVerCode_Req = 2197881345L;//应用登录	获取验证码
        long Pay_QueryOrder = 2231439363L;//订单查询
    }
}

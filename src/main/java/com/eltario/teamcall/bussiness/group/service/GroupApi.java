/*
 * Public entry point for group operations. Each static method passes its arguments unchanged to
 * the package-private GroupRequests, which builds the request and posts it, so results and errors
 * arrive only through the ApiCallback. getGroupVersion and getGroups end in HttpClient.postSync,
 * and the other four end in HttpClient.postAsync.
 */
package com.eltario.teamcall.bussiness.group.service;

import com.google.gson.JsonElement;
import com.eltario.teamcall.bussiness.callback.ApiCallback;

/**
 * 群组模块：
 * 新增群组
 * 删除群组
 * 获取群组列表
 * 修改群组成员
 * 修改群组信息
 * 获取群组版本号
 */
public final class GroupApi {

    public static void getGroupVersion(long version, ApiCallback<JsonElement> callback) {
        GroupRequests.getGroupVersion(version, callback);
    }

    /**
     * lastId and pageSize are strings here and stay strings all the way into HTTP_GetGroups.
     */
    public static void getGroups(String lastId, String pageSize,
                                 ApiCallback<JsonElement> callback) {
        GroupRequests.getGroups(lastId, pageSize, callback);
    }

    public static void addGroup(String groupName,
                                String[] members, ApiCallback<JsonElement> callback) {
        GroupRequests.addGroup(groupName, members, callback);
    }

    public static void deleteGroup(String groupId,
                                   ApiCallback<JsonElement> callback) {
        GroupRequests.deleteGroup(groupId, callback);
    }

    public static void updateGroupMembers(String groupId, String[] members,
                                          ApiCallback<JsonElement> callback) {
        GroupRequests.updateGroupMembers(groupId, members, callback);
    }

    /**
     * groupName becomes the name field of HTTP_UpdateGroupInfo.
     */
    public static void updateGroupInfo(String groupId, String groupName, ApiCallback<JsonElement> callback) {
        GroupRequests.updateGroupInfo(groupId, groupName, callback);
    }

}

/*
 * Builds and sends the six group requests. Each method wraps its payload object in a WholeParcel
 * together with a fresh id from UserBootstrap.nextSequence, a per-operation service type, the
 * stored HTTP session id and the stored user id. It then serializes the parcel into a QuotedJson
 * and posts it to the stored major URL. The two queries go through sendRequest, which uses
 * HttpClient.postSync, and the four changes go through postRequest, which uses postAsync. Session
 * id, user id and major URL are read from UserPreferences at call time, so values that
 * UserBootstrap.login and loadRouterHttp wrote apply to the next request built here.
 */
package com.eltario.teamcall.bussiness.group.service;

import com.google.gson.JsonElement;
import com.eltario.android.utils.ServiceResponseUtils;
import com.eltario.teamcall.bussiness.absprotocol.WholeParcel;
import com.eltario.teamcall.bussiness.group.protocol.HTTP_AddGroup;
import com.eltario.teamcall.bussiness.group.protocol.HTTP_DelGroup;
import com.eltario.teamcall.bussiness.group.protocol.HTTP_GetGroupVer;
import com.eltario.teamcall.bussiness.group.protocol.HTTP_GetGroups;
import com.eltario.teamcall.bussiness.group.protocol.HTTP_UpdateGroupInfo;
import com.eltario.teamcall.bussiness.group.protocol.HTTP_UpdateGroupMember;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.callback.ApiHandler;
import com.eltario.teamcall.bussiness.http.HttpClient;
import com.eltario.teamcall.bussiness.http.QuotedJson;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;

final class GroupRequests {

    static void getGroupVersion(long version, ApiCallback<JsonElement> callback) {
        // Every request takes a new sequence id, and ids wrap after 32767 back to 0, so over a
        // long session they repeat.
        QuotedJson request = QuotedJson.of(
                WholeParcel.create(
                        UserBootstrap.nextSequence(),
                        2197881857L, // service type: get group version
                        UserPreferences.getHttpSessionId(),
                        UserPreferences.getUserId(),
                        new HTTP_GetGroupVer(version))
                .toJson());
        sendRequest(request, callback);
    }

    /**
     * Both paging values are forwarded untouched, with no check for null or for numeric content.
     */
    static void getGroups(String lastId, String pageSize, ApiCallback<JsonElement> callback) {
        QuotedJson request =
                QuotedJson.of(
                        WholeParcel.create(
                                UserBootstrap.nextSequence(),
                                2197881858L, // service type: get groups
                                UserPreferences.getHttpSessionId(),
                                UserPreferences.getUserId(),
                                new HTTP_GetGroups(lastId, pageSize)).toJson());
        sendRequest(request, callback);
    }

    /**
     * The members array is handed to the payload as it is, so later changes the caller makes to
     * the array before serialization would show up in the request.
     */
    static void addGroup(String groupName, String[] members, ApiCallback<JsonElement> callback) {
        QuotedJson request = QuotedJson.of(
                WholeParcel.create(UserBootstrap.nextSequence(),
                        2197881859L, // service type: add group
                        UserPreferences.getHttpSessionId(),
                        UserPreferences.getUserId(),
                        new HTTP_AddGroup(groupName, members))
                        .toJson());
        postRequest(request, callback);
    }

    static void deleteGroup(String groupId, ApiCallback<JsonElement> callback) {
        // The session id read here is 0 after a failed UserBootstrap.login, because its error path
        // stores 0.
        QuotedJson request = QuotedJson.of(
                WholeParcel.create(UserBootstrap.nextSequence(),
                        2197881860L, // service type: delete group
                        UserPreferences.getHttpSessionId(),
                        UserPreferences.getUserId(),
                        new HTTP_DelGroup(groupId)).toJson());
        postRequest(request, callback);
    }

    static void updateGroupMembers(String groupId, String[] members,
                                   ApiCallback<JsonElement> callback) {
        QuotedJson request = QuotedJson.of(
                WholeParcel.create(
                        UserBootstrap.nextSequence(),
                        2197881861L, // service type: update group members
                        UserPreferences.getHttpSessionId(),
                        UserPreferences.getUserId(),
                        new HTTP_UpdateGroupMember(groupId, members)).toJson());
        postRequest(request, callback);
    }

    static void updateGroupInfo(String groupId, String groupName,
                                ApiCallback<JsonElement> callback) {
        QuotedJson request = QuotedJson.of(
                WholeParcel.create(UserBootstrap.nextSequence(),
                        2197881862L, // service type: update group info
                        UserPreferences.getHttpSessionId(),
                        UserPreferences.getUserId(),
                        new HTTP_UpdateGroupInfo(groupId, groupName))
                        .toJson());
        postRequest(request, callback);
    }


    /**
     * Sends the request to the major URL stored by UserBootstrap.loadRouterHttp, or to an empty
     * string if that lookup failed. On success the caller receives only what
     * ServiceResponseUtils.getServiceObject extracts from the response, and on error the ApiResult
     * is passed through unchanged.
     */
    private static void postRequest(QuotedJson request, final ApiCallback<JsonElement> callback) {
        HttpClient.postAsync(UserPreferences.getMajorUrl(), request.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement result) {
                // The callback gets the value extracted by getServiceObject and not the raw
                // response element.
                callback.onSuccess(ServiceResponseUtils.getServiceObject(result));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }

    /**
     * Unwraps the result the same way postRequest does but calls HttpClient.postSync. Only the two
     * query methods use it.
     */
    private static void sendRequest(final QuotedJson request, final ApiCallback<JsonElement> callback) {
        HttpClient.postSync(UserPreferences.getMajorUrl(), request.toJsonLiteral(), new ApiHandler<JsonElement>() {
            @Override
            public void onSuccess(JsonElement result) {
                callback.onSuccess(ServiceResponseUtils.getServiceObject(result));
            }

            @Override
            public void onError(ApiResult result) {
                callback.onError(result);
            }
        });
    }
}

/*
 * Builds call-record service requests, posts them to the user's major URL and hands the results to
 * an ApiCallback. Each request wraps a service payload in a WholeParcel with the next sequence
 * number, a fixed service code, the HTTP session id and the user id, then serialises it through
 * QuotedJson. The full-log fetch pages through the records: a response with a positive seqid is
 * delivered to the callback, and when a nextid is also present the method calls itself again with
 * that seqid. As a result, one call can fire onSuccess several times.
 */
package com.eltario.teamcall.bussiness.callrecord.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.eltario.android.utils.ServiceResponseUtils;
import com.eltario.teamcall.bussiness.absprotocol.WholeParcel;
import com.eltario.teamcall.bussiness.callrecord.protocol.HTTP_ConfLogMarkDiff;
import com.eltario.teamcall.bussiness.callrecord.protocol.HTTP_GetFullVocConfLog;
import com.eltario.teamcall.bussiness.callback.ApiCallback;
import com.eltario.teamcall.bussiness.callback.ApiHandler;
import com.eltario.teamcall.bussiness.http.HttpClient;
import com.eltario.teamcall.bussiness.http.QuotedJson;
import com.eltario.teamcall.bussiness.result.ApiResult;
import com.eltario.teamcall.bussiness.user.kernel.UserBootstrap;
import com.eltario.teamcall.bussiness.user.kernel.UserPreferences;

final class CallRecordSync {
	
	/**
	 * The class lock covers building and posting one request. Each further page is requested again
	 * from the response handler.
	 */
	synchronized static void getFullVocConfLog(final String sucid, final ApiCallback<JsonElement> callback) {
		
		//#1 Send request
		QuotedJson requestJson = QuotedJson.of(
				WholeParcel.create(
						UserBootstrap.nextSequence(),
						2197882113L, 
						UserPreferences.getHttpSessionId(),
						UserPreferences.getUserId(),
						new HTTP_GetFullVocConfLog(sucid)).
							toJson());
		
		HttpClient.postAsync(
				UserPreferences.getMajorUrl(), 
				requestJson.toJsonLiteral(), 
				new ApiHandler<JsonElement>() {

					@Override
					public void onSuccess(JsonElement result) {
						// A missing nextid or seqid member reads as JSON null, as on a last page.
						JsonObject serviceResponse = ServiceResponseUtils.getServiceObject(result);
						JsonElement nextidElement = serviceResponse.has("nextid") ? serviceResponse.get("nextid") : JsonNull.INSTANCE;
						JsonElement seqIdElement = serviceResponse.has("seqid") ? serviceResponse.get("seqid") : JsonNull.INSTANCE;
						// A response whose seqid is missing, zero or negative is not passed to the
						// callback, so the caller hears nothing for it and paging stops.
						if (!seqIdElement.isJsonNull()) {
							if (seqIdElement.getAsInt() > 0) {
								callback.onSuccess(serviceResponse);
							}
						}
						
						// Example: a response with seqid 42 and any non-null nextid is delivered
						// first, and then a new request is sent with sucid "42". The value of
						// nextid itself is never sent.
						if (!nextidElement.isJsonNull() && !seqIdElement.isJsonNull() && seqIdElement.getAsInt() > 0) {
							//继续获取
							String sucid = seqIdElement.getAsString();
							getFullVocConfLog(sucid, callback);
						}
					}

					@Override
					public void onError(ApiResult apiResult) {
						callback.onError(apiResult);
					}
				});
	}
	
	static void markConfLogDiff(final ApiCallback<JsonElement> callback) {

		QuotedJson requestJson = QuotedJson.of(
				WholeParcel.create(
						UserBootstrap.nextSequence(),
						2197882115L, 
						UserPreferences.getHttpSessionId(),
						UserPreferences.getUserId(),
						new HTTP_ConfLogMarkDiff()).
					toJson());
		
		// Unlike the paged fetch, this uses postSync and forwards the raw result rather than the
		// extracted service object.
		HttpClient.postSync(
				UserPreferences.getMajorUrl(), 
				requestJson.toJsonLiteral(), 
				new ApiHandler<JsonElement>() {

					@Override
					public void onSuccess(JsonElement result) {
						callback.onSuccess(result);
					}

					@Override
					public void onError(ApiResult apiResult) {
						callback.onError(apiResult);
					}
				});
	}
	
}

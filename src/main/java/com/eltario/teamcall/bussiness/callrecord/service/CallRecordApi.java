/*
 * Public entry points for call-record requests. Each one passes the caller's callback unchanged to
 * the package-private CallRecordSync, which builds and posts the request.
 */
package com.eltario.teamcall.bussiness.callrecord.service;

import com.google.gson.JsonElement;
import com.eltario.teamcall.bussiness.callback.ApiCallback;

public final class CallRecordApi {
	
	public static void getFullVocConfLog(final String sucid, final ApiCallback<JsonElement> callback) {
		CallRecordSync.getFullVocConfLog(sucid, callback);
	}

	public static void markConfLogDiff(final ApiCallback<JsonElement> callback) {
		CallRecordSync.markConfLogDiff(callback);
	}
	
}

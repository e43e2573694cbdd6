/*
 * Contract for receiving either a typed success value or an ApiResult describing a failure.
 */
package com.eltario.teamcall.bussiness.callback;

import com.eltario.teamcall.bussiness.result.ApiResult;

public interface ApiCallback<T> {
    void onSuccess(T data);
    void onError(ApiResult result);
}

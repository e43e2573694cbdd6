/*
 * Callback with three outcomes: accept receives the result, error receives a Throwable, and fail
 * receives a message string.
 */
package com.eltario.teamcall.bussiness.absprotocol;

/**
 * <br>===========================================
 * <br>功能描述：接口回调封装：成功、异常、失败
 * <br>===========================================
 */
public interface OnResultCallback<T> {

    void accept(T t);

    void error(Throwable e);

    void fail(String message);
}

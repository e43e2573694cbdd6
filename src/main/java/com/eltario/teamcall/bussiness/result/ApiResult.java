/*
 * Pairs a numeric result code with a message; only the message has a getter.
 */
package com.eltario.teamcall.bussiness.result;

public class ApiResult {
    private int code;
    private String message;

    public ApiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

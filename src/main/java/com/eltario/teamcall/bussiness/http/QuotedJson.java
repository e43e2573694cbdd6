/*
 * Holds a plain string and turns it into an encrypted, double-quoted JSON string literal. Line
 * breaks and outer spaces are removed both before and after DesUtils encryption.
 */
package com.eltario.teamcall.bussiness.http;

import com.eltario.android.utils.DesUtils;
import com.eltario.android.utils.LogUtil;

public class QuotedJson {
    public String value;

    private QuotedJson(String value) {
        this.value = value;
    }

    public static QuotedJson of(String value) {
        return new QuotedJson(value);
    }

    /** Encrypts the value and wraps it in double quotes; returns "" on failure. */
    public String toJsonLiteral() {
        String encoded = "";
        try {
            // A null value throws NullPointerException here, which the catch logs, so the method
            // returns "".
            encoded = DesUtils.encrypt(value.trim().replaceAll("\n", "").replaceAll("\r", ""));
            encoded = ("\"" + encoded + "\"").trim().replaceAll("\n", "").replaceAll("\r", "");
        } catch (Exception ex) {
            LogUtil.info(ex.getMessage());
        }
        return encoded;
    }
}

/*
 * Pulls fields out of a Gson response: an object holding a "service" object, whose "rlt" object
 * carries "enumcode" and "enumdesc". Each getter checks the path step by step and falls back to a
 * fixed value, never null, when a step is missing.
 */
package com.eltario.android.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class ServiceResponseUtils {

    public static String getEnumDesc(final JsonElement jsonResult) {
        if (jsonResult != null) {
            if (jsonResult.isJsonObject()) {
                // Only the root and service are type-checked. rlt is read as an object and
                // enumdesc as a primitive, and Gson throws if either is some other kind of
                // element.
                if (jsonResult.getAsJsonObject().has("service") && jsonResult.getAsJsonObject().get("service").isJsonObject()) {
                    //是否包含"rlt"
                    if (jsonResult.getAsJsonObject().getAsJsonObject("service").has("rlt")) {
                        //是否包含"enumcode"和"enumdesc"
                        if (jsonResult.getAsJsonObject().getAsJsonObject("service").getAsJsonObject("rlt").has("enumcode")
                                && jsonResult.getAsJsonObject().getAsJsonObject("service").getAsJsonObject("rlt").has("enumdesc")) {
                            //"enumdesc"字段是否为字符串
                            if (jsonResult.getAsJsonObject().getAsJsonObject("service").getAsJsonObject("rlt").getAsJsonPrimitive("enumdesc").isString()) {
                                // A description is returned only when enumcode is also present,
                                // even though the value of enumcode is not read.
                                return jsonResult.getAsJsonObject().getAsJsonObject("service").getAsJsonObject("rlt").getAsJsonPrimitive("enumdesc").getAsString();
                            }
                        }
                    }
                }
            }
        }
        // An empty string means the description was missing or was not a string.
        return "";
    }

    public static JsonObject getServiceObject(final JsonElement jsonResult) {
        if (jsonResult != null) {
            if (jsonResult.isJsonObject()) {
                if (jsonResult.getAsJsonObject().has("service") && jsonResult.getAsJsonObject().get("service").isJsonObject()) {
                    return jsonResult.getAsJsonObject().getAsJsonObject("service");
                }
            }
        }
        // Returns a fresh empty object rather than null, so callers can chain get or has calls
        // without a null check. Anything written to it is not stored anywhere.
        return new JsonObject();
    }

    public static int getEnumCode(final JsonElement jsonResult) {
        if (jsonResult != null) {
            if (jsonResult.isJsonObject()) {
                if (jsonResult.getAsJsonObject().has("service") && jsonResult.getAsJsonObject().get("service").isJsonObject()) {
                    //是否包含"rlt"
                    if (jsonResult.getAsJsonObject().getAsJsonObject("service").has("rlt")) {
                        //是否包含"enumcode"
                        if (jsonResult.getAsJsonObject().getAsJsonObject("service").getAsJsonObject("rlt").has("enumcode")) {
                            //"enumcode"字段是否为数字
                            if (jsonResult.getAsJsonObject().getAsJsonObject("service").getAsJsonObject("rlt").getAsJsonPrimitive("enumcode").isNumber()) {
                                return jsonResult.getAsJsonObject().getAsJsonObject("service").getAsJsonObject("rlt").getAsJsonPrimitive("enumcode").getAsInt();
                            }
                        }
                    }
                }
            }
        }
        // Integer.MIN_VALUE marks a missing or non-numeric enumcode, so callers compare against it
        // rather than against null.
        return Integer.MIN_VALUE;
    }
}

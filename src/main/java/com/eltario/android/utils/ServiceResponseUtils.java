package com.eltario.android.utils;

import com.google.gson.k;
import com.google.gson.m;

public final class ServiceResponseUtils {

    public static String getEnumDesc(final k jsonResult) {
        if (jsonResult != null) {
            if (jsonResult.l()) {
                if (jsonResult.o().a("service") && jsonResult.o().b("service").l()) {
                    //是否包含"rlt"
                    if (jsonResult.o().e("service").a("rlt")) {
                        //是否包含"enumcode"和"enumdesc"
                        if (jsonResult.o().e("service").e("rlt").a("enumcode")
                                && jsonResult.o().e("service").e("rlt").a("enumdesc")) {
                            //"enumdesc"字段是否为字符串
                            if (jsonResult.o().e("service").e("rlt").c("enumdesc").u()) {
                                return jsonResult.o().e("service").e("rlt").c("enumdesc").c();
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    public static m getServiceObject(final k jsonResult) {
        if (jsonResult != null) {
            if (jsonResult.l()) {
                if (jsonResult.o().a("service") && jsonResult.o().b("service").l()) {
                    return jsonResult.o().e("service");
                }
            }
        }
        return new m();
    }

    public static int getEnumCode(final k jsonResult) {
        if (jsonResult != null) {
            if (jsonResult.l()) {
                if (jsonResult.o().a("service") && jsonResult.o().b("service").l()) {
                    //是否包含"rlt"
                    if (jsonResult.o().e("service").a("rlt")) {
                        //是否包含"enumcode"
                        if (jsonResult.o().e("service").e("rlt").a("enumcode")) {
                            //"enumcode"字段是否为数字
                            if (jsonResult.o().e("service").e("rlt").c("enumcode").t()) {
                                return jsonResult.o().e("service").e("rlt").c("enumcode").g();
                            }
                        }
                    }
                }
            }
        }
        return Integer.MIN_VALUE;
    }
}

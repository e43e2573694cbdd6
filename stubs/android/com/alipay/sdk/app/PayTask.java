package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing stand-in for the Alipay SDK's PayTask: no payment service exists here, so every order
 * answers not paid (a resultStatus other than "9000").
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Ignores the order, unlike the SDK.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "not paid");
        return result;
    }
}

/*
 * Builds a smsto: intent addressed to the given numbers, puts the message text in the sms_body
 * extra, and starts the activity that handles it.
 */
package com.eltario.android.utils.sms;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开系统短信应用，填好收件人和内容
 */
public final class MessageSender {
    private MessageSender() {
    }

    /**
     * @param tels 收件人号码，null或空的跳过
     */
    public static void sendSms(Context context, String[] tels, String body) {
        StringBuilder sb = new StringBuilder();
        if (tels != null) {
            for (String tel : tels) {
                if (tel == null || tel.isEmpty()) {
                    continue;
                }
                // Numbers are joined with ';', e.g. {"123", null, "456"} gives smsto:123;456. If
                // no number is usable, the URI is just smsto:.
                if (sb.length() > 0) {
                    sb.append(';');
                }
                sb.append(tel);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sb));
        intent.putExtra("sms_body", body);
        // NEW_TASK lets the call start from a context that is not an activity, such as a service
        // or the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

/*
 * Receives callbacks from the Tencent XG push library and mostly reacts by logging under the TPush
 * tag. When a push notification is shown, it posts a local copy targeting TabNavActivity and sets
 * the launcher badge to 1. When a notification is clicked or cleared, it cancels all of this app's
 * notifications and resets the badge to 0. Registration, unregistration and tag callbacks log
 * success for error code 0 and the code otherwise. Click callbacks and pass-through messages parse
 * their custom content as JSON and log its key value when present.
 */
package com.eltario.teamcall.ui.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class XGPushMessageReceiver extends XGPushBaseReceiver {
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult showedResult) {
        if (context == null || showedResult == null) {
            return;
        }
        Log.i("TPush", "您有1条新消息, 通知被展示");


        //以展示的通知标题和内容再添加一条本地通知
        XGLocalMessage msg = new XGLocalMessage();
        // Every local copy uses the same message id, 1.
        msg.setMsgId(1);
        msg.setTitle(showedResult.getTitle());
        msg.setContent(showedResult.getContent());
        // Given as a class-name string, so it must match TabNavActivity's fully qualified name.
        msg.setActivity("com.eltario.teamcall.ui.activity.TabNavActivity");
        HashMap<String, Object> customContent = new HashMap<>();
        customContent.put("cus_key","自定义值");
        msg.setCustomContent(customContent);

        XGPushManager.addLocalNotification(context,msg);

        // Sets the badge to 1 rather than incrementing it, however many notifications have been
        // shown.
        ShortcutBadger.applyCount(context, 1);
    }
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        String text = "";
        // Error code 0 counts as success in every result callback here; any other code is appended
        // to the failure message.
        if (errorCode == 0) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d("TPush", text);


    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            // The tag name is wrapped in quotes in the log line, on both success and failure.
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d("TPush", text);


    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {

        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            // Same success/failure split as tag setting: code 0 counts as success.
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d("TPush", text);


    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the method returns early, so the badge is not reset in
        // that case.
        if (null == notificationManager) {
            return;
        }
        //清除所有通知
        notificationManager.cancelAll();
        // Action type 0 is a click and 2 is a clear, per the inline comments. Any other type
        // leaves text empty, so an empty line is logged.
        if (message.getActionType() == 0L) {
            //通知在通知栏被点击
            text = "通知被打开 :" + message;
        } else if (message.getActionType() == 2L) {
            //通知被清除
            text = "通知被清除 :" + message;
        }

        //获取自定义key-value
        String customContent = message.getCustomContent();
        // Null or empty custom content skips parsing. Malformed JSON is caught and printed, and
        // the method still logs and resets the badge.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // isNull is true when key is absent or JSON null, so getString runs only for a
                // present value.
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d("TPush", "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("TPush", text);

        // Resets the badge after either a click or a clear.
        ShortcutBadger.applyCount(context, 0);
    }

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {

        if (context == null || message == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            // On success, the log line includes the device token the library returned.
            String token = message.getToken();
            text = message + "注册成功, token: " + token;


        } else {
            text = message + "，注册失败错误码：" + errorCode;
        }
        Log.d("TPush", text);
    }

    /**
     * Handles pass-through data messages, which arrive without a notification. The handler only
     * logs the message and any custom key value.
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        //透传消息

        String text = "收到消息:" + message.toString();

        //获取自定义key-value
        String customContent = message.getCustomContent();
        if (customContent != null && customContent.length() != 0) {
            try {
                // A parse failure is caught and printed, so the final log line is still written.
                JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d("TPush", "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("TPush", "++++++++++++++++透传消息+++++" + text);

    }
}

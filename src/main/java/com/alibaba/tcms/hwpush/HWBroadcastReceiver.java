/*
 * Receives broadcasts from the HW push channel and handles two actions. A token broadcast is
 * reported to AppMonitorWrapper as success or failure, then saved in the "push_sp" preferences
 * under a key built from XPushManager.appKey, but only when it differs from the stored one. A
 * message broadcast carries JSON that is unwrapped from data, then data2, parsed into a
 * PushMessage and handed to PushDispatcher on a pool thread.
 */
package com.alibaba.tcms.hwpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.tcms.notice.PushMessage;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.IMPrefsTools;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PushDispatcher;
import unnamed.PushMessageParser;
import unnamed.XPushManager;
import unnamed.Logger;

public class HWBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // Only these two action strings are handled; any other action, or a null intent, is
            // ignored.
            if ("com.alibaba.hwpush.action_token".equals(intent.getAction())) {
                Bundle b = intent.getBundleExtra("push_bundle");
                String token = intent.getStringExtra("push_token");
                onToken(context, token, b);
            } else if ("com.alibaba.hwpush.action_msg".equals(intent.getAction())) {
                final String json = intent.getStringExtra("push_msg");
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.has("data")) {
                        JSONObject data = object.getJSONObject("data");
                        if (data.has("type")) {
                            // Only type 1 payloads that contain data2 are passed on; other types
                            // are dropped without a log.
                            if (data.getInt("type") == 1 && data.has("data2")) {
                                //only handle data2 message
                                JSONObject message = data.getJSONObject("data2");
                                handlePushMessage(context, message);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 接收到token
     */
    private void onToken(Context context, String token, Bundle bundle) {
        SharedPreferences sharedPreferences = IMPrefsTools.getPreferences(context, "push_sp");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key includes the current appKey, so each appKey keeps its own token, and an absent
        // entry reads as "".
        String oldToken = sharedPreferences.getString("push_token_key_" + XPushManager.appKey, "");
        if (!TextUtils.isEmpty(token)) {
            // The monitor event fires on every token broadcast, even when the token is unchanged.
            AppMonitorWrapper.alarmCommitSuccess("HW_PUSH", "HW_PUSH_REG");
        } else {
            //error deal
            AppMonitorWrapper.alarmCommitFail("HW_PUSH", "HW_PUSH_REG", "-1", "华为Push Token注册失败");
        }
        // Writing only on change avoids a synchronous commit for repeated identical tokens; an
        // empty token with nothing stored writes nothing.
        if (!oldToken.equals(token)) {
            editor.putString("push_token_key_" + XPushManager.appKey, token);
            editor.commit();
        }
    }

    /**
     * 接收到透传消息
     */
    private void handlePushMessage(final Context context, JSONObject message) {
        final PushMessage pushMessage = PushMessageParser.parsePushMessageFromJson(message);
        // The parser returns null for a payload it cannot read, which takes the warning branch
        // below.
        if (pushMessage != null) {
            // dispatch asks the push service for its time, which must not happen on the main thread
            WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
                @Override
                public void run() {
                    // The application context is used because the runnable runs after onReceive
                    // has returned.
                    PushDispatcher.getInstance(context.getApplicationContext()).dispatch(pushMessage);
                }
            });
        } else {
            Logger.logWarn("HWBroadcastReceiver", "onPushNotificationMessage meet with a wrong format message!");
        }

    }
}

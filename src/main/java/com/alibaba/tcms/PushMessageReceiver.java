/*
 * Handles the two XPush notification broadcasts, a click and a removal, each carrying a
 * PushMessage under the "extra_message" extra. A click counts a monitor event and starts the app's
 * launcher activity, while a removal only logs the message. Every exception in onReceive is
 * swallowed, so a broken intent never crashes the receiver.
 */
package com.alibaba.tcms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.tcms.notice.PushMessage;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.SysUtil;

import unnamed.Logger;

public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if(intent == null) return;
			String action = intent.getAction();
			// A null or empty action has nothing to dispatch on, so the broadcast is ignored.
			if(TextUtils.isEmpty(action)){
				return;
			}

			switch (action) {
				case "com.alibaba.xpush.notification_click":
					// 通知消息被点击时，默认调用
					AppMonitorWrapper.counterCommit("XPush", "NotificationClick", 1.0);
					PushMessage message = intent.getParcelableExtra("extra_message");
					startLauncherActivity(context, message);
					break;
				case "com.alibaba.xpush.notification_remove":
					message = intent.getParcelableExtra("extra_message");
					handleNotificationRemoved(context, message);
					break;
			}
		}catch (Throwable e){

		}
	}


	/**
	 * The message is not used; the launcher intent is built only from the application's own
	 * package name.
	 */
	public void startLauncherActivity(Context context, PushMessage message){
        Intent intent = SysUtil.getLauncherIntent(context.getApplicationContext(), context.getApplicationContext().getPackageName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A receiver's context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

	public void handleNotificationRemoved(Context context, PushMessage message){
		Logger.debug("PushMessageReceiver", "onNotificationRemoved:"+message);
	}
}

/*
 * One instance for the process, kept on the application context so that no caller's context is
 * held. Scheduling only wraps the message in a service intent. TCMSService reads it back by
 * ACTION_NOTIFY and EXTRA_MESSAGE, so those two constants must stay in step with the service.
 */
package com.alibaba.tcms.notice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alibaba.tcms.service.TCMSService;

/**
 * Shows a push notification later: the alarm starts TCMSService with ACTION_NOTIFY and the message,
 * and the service hands it to PushDispatcher.postNotification.
 */
public class AlarmTimerManager {
    public static final String ACTION_NOTIFY = "com.alibaba.tcms.notice.ALARM_NOTIFY";
    public static final String EXTRA_MESSAGE = "extra_message";
    private static AlarmTimerManager instance;
    private final Context context;

    private AlarmTimerManager(Context context) {
        this.context = context;
    }

    public static synchronized AlarmTimerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmTimerManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @param triggerAtMillis wall-clock time at which the notification is shown
     */
    public void scheduleNotification(long triggerAtMillis, PushMessage message) {
        Intent intent = new Intent(context, TCMSService.class);
        intent.setAction(ACTION_NOTIFY);
        intent.putExtra(EXTRA_MESSAGE, message);
        // FLAG_UPDATE_CURRENT makes a reschedule for the same id carry the new message extras.
        // FLAG_IMMUTABLE is added only from Android M, where it exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // One pending alarm per notification id; a newer message for the same id replaces it.
        PendingIntent operation = PendingIntent.getService(context, message.notifyId, intent, flags);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts in wall-clock time and wakes the device. set is not an exact alarm, so
        // the system may deliver it somewhat later.
        am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }
}

package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;

import com.alibaba.tcms.PushMessageReceiver;
import com.alibaba.tcms.XPushNotifyMessage;
import com.alibaba.tcms.notice.AlarmTimerManager;
import com.alibaba.tcms.notice.PushMessage;
import com.alibaba.tcms.service.XPushMessageHandleService;
import com.alibaba.wxlib.util.MIUICheckUtil;
import com.alibaba.wxlib.util.NotificationSoundPlayer;
import com.alibaba.wxlib.util.SysUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PushDispatcher {
    private static PushDispatcher instance = null;
    private Context context;
    // 键是从消息内容解析出的发送者，值是该发送者的消息数
    private ConcurrentHashMap<String, Integer> senderCounts;
    private AudioManager audioManager;
    private static int unreadCount = 0;

    private long mLastSoundAndVibrateTime = 0;


    private PushDispatcher() {

    }

    public synchronized static PushDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new PushDispatcher();
            instance.context = context;
            instance.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);

            PushService.getInstance().init();
        }

        return instance;
    }


    public void dispatch(PushMessage message) {

        long notifyTime = message.notifyTime;
        long xpushServerTime = XPushManager.getInstance().getServerTime();
        if (TextUtils.isEmpty(message.action)) {
            countSender(message);
        }

        if (notifyTime > xpushServerTime) {
            long interval = notifyTime - xpushServerTime + System.currentTimeMillis();
            AlarmTimerManager.getInstance(context).scheduleNotification(interval, message);
        } else {
            postNotification(message);
        }

    }

    private void countSender(PushMessage message) {
        if (!"千牛".equals(message.getTitle())) {
            if (senderCounts == null) {
                senderCounts = new ConcurrentHashMap<>();
            }
            unreadCount++;
            String content = message.content;
            int senderBegin, senderEnd;
            if (content.startsWith("【")) {
                senderBegin = 1;
                senderEnd = content.indexOf("】");
            } else {
                senderBegin = content.indexOf("]");
                senderEnd = content.indexOf(":");
                if (senderEnd == -1) {
                    senderEnd = content.indexOf("：");
                }
                if (senderBegin == (content.length() - 1)) {//字符串以]结尾，等同于senderBegin == -1
                    senderBegin = 0;
                }
                if (senderBegin == -1) {
                    senderBegin = 0;
                } else if (senderBegin != 0) {
                    senderBegin = senderBegin + 2;
                }
            }
            if (senderEnd > senderBegin) {
                String sender = content.substring(senderBegin, senderEnd);
                int countOfSender = senderCounts.get(sender) == null ? 0 : senderCounts.get(sender);
                senderCounts.put(content.substring(senderBegin, senderEnd), countOfSender + 1);
            }
        }
    }


    public void postNotification(PushMessage message) {
        NotifyRunnable notifyRunnable = new NotifyRunnable(message);
        PushService.getInstance().getHandler().postDelayed(notifyRunnable,500);
    }

    class NotifyRunnable implements Runnable{

        private PushMessage pushMessage;
        public NotifyRunnable(PushMessage message) {
            pushMessage = message;
        }

        @Override
        public void run() {
            String ticker = pushMessage.content;
            if (TextUtils.isEmpty(pushMessage.action) && senderCounts != null && senderCounts.size() > 0) {
                if (senderCounts.size() == 1 && unreadCount > 1) {
                    Iterator<String> iterator = senderCounts.keySet().iterator();
                    if (!iterator.hasNext()) {
                        return;
                    }
                    ticker = String.format(Locale.getDefault(), "%1$s发来%2$d条消息。", iterator.next(), unreadCount);
                } else if (senderCounts.size() > 1) {
                    ticker = String.format(Locale.getDefault(), "%1$d个朋友发来%2$d条消息。", senderCounts.size(), unreadCount);
                }
            }
            //若客户未设置声音，则取默认声音ID，若客户设置了，则取设置的声音
            if (pushMessage.soundId == 0) {
                pushMessage.soundId = XPushManager.getInstance().getSoundId();
            }
            if (TextUtils.isEmpty(pushMessage.soundUriStr)){
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + pushMessage.soundId);
                pushMessage.soundUriStr = soundUri.toString();
            }
            Logger.verbose("PushNotificationManager", "smallIconId : " +pushMessage.smallIconId + " largeIconId = "+ pushMessage.largeIconId);
            int requestId = RequestIdGenerator.getDefaultId(pushMessage.title);

            String action = pushMessage.action;
            XPushNotifyMessage xPushNotifyMessage = new XPushNotifyMessage();
            Intent intent;
            if (!TextUtils.isEmpty(action)){
                ActionParser.ParsedAction parsedAction = ActionParser.parse(action);
                if (parsedAction == null){
                    Logger.info("PushNotificationManager", "action:" + action + "------parser error");
                    return;
                }
                boolean isOpenApp = parsedAction.isOpenApp;
                String data = parsedAction.query;
                if (isOpenApp) {
                    intent = new Intent();
                    intent.setAction("com.alibaba.tcms.TCMSRECEIVER");
                    intent.setPackage(pushMessage.appId);
                    intent.putExtra("xpush_data", data);
                    intent.putExtra("xpush_type", "DATA_TYPE");
                    intent.putExtra("xpush_msg_id", pushMessage.msgId);
                    intent.putExtra("xpush_ack", pushMessage.ack);
                    intent.putExtra("xpush_event_id", pushMessage.eventId);
                    intent.putExtra("type", 3);

                } else {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(data));
                    intent.putExtra("type", 4);
                }
                requestId = RequestIdGenerator.generateId(pushMessage.title);
            }else{
                intent = new Intent(context, XPushMessageHandleService.class);
                intent.putExtra("type", 0);
            }
            Intent intent2 = new Intent();
            intent2.setComponent(new ComponentName(context, XPushMessageHandleService.class));
            intent2.putExtra("type", 1);


            xPushNotifyMessage.setTitle(pushMessage.title).setBadgerCount(unreadCount)
                    .setTicker(ticker).setContent(ticker).setSmallIconId(pushMessage.smallIconId)
                    .setIconUrl(pushMessage.iconUrl).setNeedBadger(pushMessage.needBadger)
                    .setNeedSound(pushMessage.needRing).setNeedVibrate(pushMessage.needVibrate)
                    .setNotifyId(requestId + pushMessage.notifyId).setSoundUri(pushMessage.soundUriStr)
                    .setPackageName(pushMessage.appId).setIntent(intent);

            xPushNotifyMessage.pushMessage = pushMessage;
            intent2.putExtra("extra_notification_msg", xPushNotifyMessage);
            intent2.putExtra("extra_notification_bundle", xPushNotifyMessage.bundle);
            try {
                //通过服务展示push消息，失败时直接在本地展示
                context.startService(intent2);
            } catch (Exception e) {
                showNotification(context, pushMessage);
            }
        }
    }


    private void showNotification(Context context, PushMessage message) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        long now = System.currentTimeMillis();
        if ((now - mLastSoundAndVibrateTime) <= 5000L && (now - mLastSoundAndVibrateTime) > 0) {
            //触发疲劳度控制
            message.soundUriStr = null;
            message.needVibrate = false;
            Logger.debug("PushNotificationManager", "触发疲劳度控制");
        } else {
            mLastSoundAndVibrateTime = now;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        builder.setWhen(System.currentTimeMillis());
        Notification noti;
        builder.setTicker(message.content).setContentTitle(message.title).setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true).setAutoCancel(true).setLights(Color.parseColor("#00b4ff"), 300, 1000);

        if (!TextUtils.isEmpty(message.content)) {
            String[] fields = message.content.split("\r\n");
            if (fields.length > 1) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                for (int i = 0; i < fields.length; i++) {
                    if(i >= 4){
                        inboxStyle.setSummaryText("更多...");
                        break;
                    }
                    inboxStyle.addLine(fields[i]);
                }
                builder.setStyle(inboxStyle);
            } else {
                builder.setContentText(new SpannableString(message.content));
            }
        }

        builder.setSmallIcon(message.smallIconId);
        if (null != audioManager) {
            try {
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    Logger.debug("PushNotificationManager", "手机处于非响铃模式");
                    message.soundUriStr = null;
                }
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    Logger.debug("PushNotificationManager", "手机处于静音模式");
                    message.needVibrate = false;
                }
            } catch (Throwable throwable) {

            }

        }
        if (!TextUtils.isEmpty(message.soundUriStr)) {
            builder.setSound(Uri.parse(message.soundUriStr), AudioManager.STREAM_NOTIFICATION);
        }

        if (message.needVibrate) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        Intent intent;


        intent = new Intent(context, PushMessageReceiver.class);
        intent.setPackage(message.appId);
        intent.setAction("com.alibaba.xpush.notification_click");
        intent.putExtra("extra_message", message);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, message.notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(contentIntent);
        //通知被清除时发出的广播
        intent = new Intent(context, PushMessageReceiver.class);
        intent.setPackage(message.appId);
        intent.setAction("com.alibaba.xpush.notification_remove");
        intent.putExtra("extra_message", message);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, message.notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(deleteIntent);
        noti = builder.build();//当Notification对象的ledOnMS和ledOffMS不是0或ledARGB不为Color.TRANSPARENT时，自动设置Notification.FLAG_SHOW_LIGHTS

        if (message.needBadger) {
            updateBadge(noti, unreadCount);
        }

        if (NotificationSoundPlayer.getInstance().playSound(noti, message.needVibrate)) {
            noti.defaults &= ~Notification.DEFAULT_VIBRATE;
            noti.defaults &= ~Notification.DEFAULT_SOUND;
            noti.sound = null;
        } else {
            notificationManager.cancel(message.notifyId);// clear
        }
        notificationManager.notify(message.notifyId, noti);
    }

    public void clearNotifications(String appId, Set<Integer> keepIds){
        unreadCount = 0;
        if (senderCounts != null) {
            senderCounts.clear();
        }
        if (SysUtil.isMainProcess() && (SysUtil.sInetMode & 1) != 0) {
            if(MIUICheckUtil.isMIUI()) {
                //miui需要清除本地通知栏消息
                if(XPushManager.getInstance().getMiuiClient() != null) {
                    MiPushClient.clearNotification(context);
                }
            }

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context, XPushMessageHandleService.class.getName()));
            intent.putExtra("type", 5);
            if (keepIds != null) {
                int[] array = new int[keepIds.size()];
                int i = 0;
                for(Integer keep : keepIds) {
                    array[i] = keep;
                    i++;
                }
                intent.putExtra("extra_clear_id", array);
            }
            SysUtil.startServiceSafely(intent);
        }
    }

    public void cancelAll() {
        if (senderCounts != null) {
            senderCounts.clear();
        }
        unreadCount = 0;
    }


    public void updateBadge(Notification notification, int count){

        ComponentName componentName = SysUtil.getLauncherIntent(SysUtil.sApp, context.getPackageName()).getComponent();

        String shortBadgerClass = "com.alibaba.mobileim.fundamental.widget.shortcutbadger.ShortcutBadger";
        Class<?>[] paramterTypes = {Context.class, ComponentName.class, Notification.class, int.class};
        Object[] params = {SysUtil.sApp, componentName, notification, count};
        SysUtil.invokeVoidStaticMethod(shortBadgerClass, "applyCountOrThrow", paramterTypes, params);
    }
}

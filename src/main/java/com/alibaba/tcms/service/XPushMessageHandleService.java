/*
 * Carries out notification actions chosen by the int "type" extra: showing a notification,
 * relaying click and remove events as broadcasts to PushMessageReceiver in the message's package,
 * opening an activity, starting a service and cancelling notifications. Notify requests are
 * debounced on a private HandlerThread: each request replaces the shared message and bundle fields
 * and re-posts one reusable runnable, so only the newest request in a 500 ms gap is shown.
 * showNotification builds the notification, limits sound and vibration by a quiet interval and the
 * ringer mode, and attaches content and delete PendingIntents that come back to this service as
 * new typed intents. Shown IDs are kept in memory for later clearing.
 */
package com.alibaba.tcms.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;

import com.alibaba.tcms.PushMessageReceiver;
import com.alibaba.tcms.XPushNotifyMessage;
import com.alibaba.tcms.request.HttpMethod;
import com.alibaba.wxlib.config.StorageConstant;
import com.alibaba.wxlib.util.NotificationSoundPlayer;
import com.alibaba.wxlib.util.SysUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.BaseRequest;
import unnamed.BitmapCache;
import unnamed.FileCacheManager;
import unnamed.HttpResponse;
import unnamed.Logger;
import unnamed.PushDispatcher;

public class XPushMessageHandleService extends Service {

    private static final String TAG = "XPushMessageHandleSer";

    public static final String EXTRA_NOTIFICATION_MSG = "extra_notification_msg";
    public static final String EXTRA_NOTIFICATION_BUNDLE = "extra_notification_bundle";
    public static final String EXTRA_CLEAR_ID = "extra_clear_id";
    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";

    public static final String TYPE = "type";

    /**
     * Values of the TYPE extra; an intent without TYPE reads as 0 and is handled as
     * NOTIFICATION_CLICK.
     */
    public static final int NOTIFICATION_CLICK = 0;
    public static final int NOTIFICATION_NOTIFY = 1;
    public static final int NOTIFICATION_OPEN_CHAT = 2;
    public static final int NOTIFICATION_START_SERVICE = 3;
    public static final int NOTIFICATION_OPEN_URL = 4;
    public static final int NOTIFICATION_CLEAR = 5;
    public static final int NOTIFICATION_REMOVE = 6;

    private HandlerThread handlerThread;
    private Handler handler;
    private NotificationManager notificationManager;
    /**
     * As a vibration pattern this means wait 100 ms, vibrate 250 ms, pause 100 ms, vibrate 500 ms.
     */
    private final long[] VibrateLong = {100, 250, 100, 500};
    /**
     * IDs of notifications posted by this service, created on the first showNotification and used
     * by NOTIFICATION_CLEAR when no IDs are given; the set lives only in memory, so a recreated
     * service starts without it.
     */
    private HashSet<Integer> notifyIdSet;
    /**
     * The latest notify request: written in onHandleIntent on the main thread and read by
     * showNotificationRunnable on the handler thread when the delay ends.
     */
    private XPushNotifyMessage message;
    private Bundle bundle;
    private Runnable showNotificationRunnable;
    private final int MIN_NOTIFY_INTERVAL = 5000;// 两次消息间隔如果小于5秒  就不震动

    /**
     * Starting at 0 makes the first notification always eligible for sound and vibration.
     */
    private long mLastSoundAndVibrateTime = 0;// 上一次发声音和震动
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A dedicated looper lets showNotification, including any blocking icon download, run away
        // from the main thread.
        handlerThread = new HandlerThread("XPushMessageHandleService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command is handled at once on the main thread; only notification display is
        // moved to the handler thread.
        onHandleIntent(intent);
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    protected void onHandleIntent(Intent intent) {

        // Every case runs inside a catch-all that drops any Throwable without logging, so a bad
        // intent ends silently and START_STICKY is still returned.
        try {
            if (intent != null) {
                int type = intent.getIntExtra(TYPE, 0);
                switch (type) {
                    case NOTIFICATION_CLICK: {
                        // The explicit receiver class plus setPackage targets the message's own
                        // app, and the action lets the receiver tell a click from a removal.
                        Intent pushMsgReceiverIntent = new Intent(this, PushMessageReceiver.class);
                        message = intent.getParcelableExtra(EXTRA_NOTIFICATION_MSG);
                        pushMsgReceiverIntent.setPackage(message.packageName);
                        pushMsgReceiverIntent.setAction("com.alibaba.xpush.notification_click");
                        pushMsgReceiverIntent.putExtra("extra_message", message.pushMessage);
                        sendBroadcast(pushMsgReceiverIntent);
                    }
                    break;
                    case NOTIFICATION_NOTIFY: {
                        message = intent.getParcelableExtra(EXTRA_NOTIFICATION_MSG);
                        bundle = intent.getBundleExtra(EXTRA_NOTIFICATION_BUNDLE);
                        // One runnable instance is kept so removeCallbacks can find the pending
                        // post; a new instance each time would leave older posts queued.
                        if (showNotificationRunnable == null) {
                            showNotificationRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    showNotification(notificationManager, message, bundle);
                                }
                            };
                        }
                        // Removing before posting restarts the delay: requests at 0 ms and 300 ms
                        // give one notification at about 800 ms, built from the second request.
                        handler.removeCallbacks(showNotificationRunnable);
                        //等待500ms，期间有新消息则只显示最新一条
                        handler.postDelayed(showNotificationRunnable, 500);
                    }
                    break;
                    case NOTIFICATION_OPEN_CHAT: {
                        XPushNotifyMessage message = intent.getParcelableExtra(EXTRA_NOTIFICATION_MSG);
                        // A live app gets the message's own intent; NEW_TASK is needed to start an
                        // activity from a service context.
                        boolean isRunning = SysUtil.isAppAlive(message.packageName);
                        if (isRunning) {
                            message.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            fillBundleToIntent(message.bundle, message.intent);
                            // The bundle is also attached whole under "extra", besides the
                            // flattened keys added just above.
                            message.intent.putExtra("extra", message.bundle);

                            startActivity(message.intent);
                        } else {
                            // When the app is not running, its launcher intent is used instead and
                            // receives only the flattened bundle entries.
                            Intent launchIntent = SysUtil.getLauncherIntent(getApplicationContext(), message.packageName);
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            fillBundleToIntent(message.bundle, launchIntent);
                            startActivity(launchIntent);
                        }
                    }
                    break;
                    case NOTIFICATION_CLEAR: {
                        // The dispatcher is cancelled first on every clear, whether or not
                        // explicit IDs were given.
                        PushDispatcher.getInstance(this).cancelAll();
                        int[] clearIds = intent.getIntArrayExtra(EXTRA_CLEAR_ID);
                        // Explicitly given IDs are cancelled but stay in notifyIdSet; only the
                        // fallback path below empties the set.
                        if (clearIds != null && clearIds.length > 0) {
                            for (int id : clearIds) {
                                notificationManager.cancel(id);
                            }
                        } else {
                            if (null != notificationManager && notifyIdSet != null
                                    && notifyIdSet.size() > 0) {
                                Iterator<Integer> iterator = notifyIdSet.iterator();
                                while (iterator.hasNext()) {
                                    int id = iterator.next();
                                    notificationManager.cancel(id);
                                    // Removing through the iterator lets the set shrink during the
                                    // loop without a ConcurrentModificationException.
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    break;
                    case NOTIFICATION_OPEN_URL: {
                        XPushNotifyMessage message = intent.getParcelableExtra(EXTRA_NOTIFICATION_MSG);
                        startActivity(message.intent);
                    }
                    break;
                    case NOTIFICATION_START_SERVICE: {
                        XPushNotifyMessage message = intent.getParcelableExtra(EXTRA_NOTIFICATION_MSG);
                        startService(message.intent);
                    }
                    break;
                    case NOTIFICATION_REMOVE : {
                        Intent pushMsgReceiverIntent = new Intent(this, PushMessageReceiver.class);
                        message = intent.getParcelableExtra(EXTRA_NOTIFICATION_MSG);
                        pushMsgReceiverIntent.setPackage(message.packageName);
                        pushMsgReceiverIntent.setAction("com.alibaba.xpush.notification_remove");
                        pushMsgReceiverIntent.putExtra("extra_message", message.pushMessage);
                        sendBroadcast(pushMsgReceiverIntent);
                    }
                    break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
        }
    }

    private Notification showNotification(NotificationManager notificationManager,
                                          XPushNotifyMessage message, Bundle bundle) {
        Notification notification;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        long currentTime = System.currentTimeMillis();
        // Example: last alert at 10000 ms, now 13000 ms gives 3000, inside the window, so both
        // flags are cleared and the timestamp is kept; at 16000 ms the gap is 6000, so it alerts
        // and the timestamp becomes 16000. A zero or negative gap also counts as outside the
        // window.
        if(currentTime - mLastSoundAndVibrateTime <= MIN_NOTIFY_INTERVAL && currentTime - mLastSoundAndVibrateTime > 0) {
            // 两次消息小于一定时间, 不震动不发声音
            message.needSound = false;
            message.needVibrate = false;
            Logger.debug(TAG, "触发疲劳度控制");
        } else {
            mLastSoundAndVibrateTime = currentTime; // 设置上次发声时间
        }

        if (notifyIdSet == null) {
            notifyIdSet = new HashSet<>();
        }
        Logger.debug(TAG, "needSound:" + message.needSound + ", needVibrate:" + message.needVibrate);
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // setOnlyAlertOnce keeps an update to a notification already showing from sounding again;
        // the light blinks 300 ms on and 1000 ms off.
        notificationBuilder.setTicker(message.ticker)
                .setContentTitle(message.title)
                .setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setLights(Color.parseColor("#00b4ff"), 300, 1000);

        if (!TextUtils.isEmpty(message.content)) {
            // Content with several CRLF-separated lines uses InboxStyle with at most four lines:
            // six lines show the first four plus the summary text. A single line becomes plain
            // content text.
            String[] contentSet = message.content.split("\r\n");
            if (contentSet.length > 1) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for (int i = 0; i < contentSet.length; i++) {
                    if (i >= 4) {
                        style.setSummaryText("更多...");
                        break;
                    }
                    style.addLine(contentSet[i]);
                }
                notificationBuilder.setStyle(style);
            } else {
                notificationBuilder.setContentText(new SpannableString(message.content));
            }
        }
        // The icon lookup runs here on the handler thread and may block on a network request
        // before the notification is posted.
        if(!TextUtils.isEmpty(message.iconUrl)) {
            setNotificationIconFromNet(notificationBuilder, message.iconUrl);
        }
        notificationBuilder.setSmallIcon(message.smallIconId);

        try {
            if (am != null) {
                // These checks run after the quiet-interval check: vibrate mode clears only sound,
                // while silent mode clears both sound and vibration.
                if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) { //手机处于非响铃模式，不响
                    Logger.debug(TAG, "手机处于非响铃模式");
                    message.needSound = false;
                }

                if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) { //手机处于静音模式，不震动
                    Logger.debug(TAG, "手机处于静音模式");
                    message.needVibrate = false;
                }
            }
        } catch (Throwable t) {
            //never mind
        }

        if (message.needSound) {
            notificationBuilder.setSound(Uri.parse(message.soundUri), AudioManager.STREAM_NOTIFICATION);
        }

        if (message.needVibrate) {
            notificationBuilder.setVibrate(VibrateLong);
        }

        // Taps come back to this service with the type taken from the message's own intent,
        // defaulting to NOTIFICATION_OPEN_CHAT; setting the class loader first lets parcelable
        // extras in that intent be unpacked.
        Intent intent = new Intent(SysUtil.sApp, XPushMessageHandleService.class);
        int intentType = NOTIFICATION_OPEN_CHAT;
        try {
            if (message.intent != null) {
                if (message.intent.getExtras() != null) {
                    message.intent.getExtras().setClassLoader(getClassLoader());
                }
                intentType = message.intent.getIntExtra(TYPE, NOTIFICATION_OPEN_CHAT);
            }
        } catch (Exception e) {
            Logger.logError(TAG, "message.intent.getIntExtra exception:" + e.getMessage());
        }
        intent.putExtra(TYPE,intentType);
        intent.putExtra(EXTRA_NOTIFICATION_MSG,message);
        intent.putExtra(EXTRA_NOTIFICATION_BUNDLE,bundle);

        Intent removeIntent = new Intent(SysUtil.sApp, XPushMessageHandleService.class);
        removeIntent.putExtra(TYPE, NOTIFICATION_REMOVE);
        removeIntent.putExtra(EXTRA_NOTIFICATION_MSG, message);

        // Request codes hashCode()+1 and +2 keep the content and delete PendingIntents apart, and
        // FLAG_CANCEL_CURRENT replaces an older one with the same code so it carries the new
        // extras.
        PendingIntent pendingIntent = PendingIntent.getService(this, message.hashCode() + 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent deletePendingIntent = PendingIntent.getService(this,
                message.hashCode() + 2, removeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setDeleteIntent(deletePendingIntent);
        notification = notificationBuilder.build();

        // The badge is updated with the built notification before it is posted.
        if (message.needBadger) {
            PushDispatcher.getInstance(this).updateBadge(notification, message.badgerCount);
        }

        // When the player sounds the alert itself, the notification's default sound, default
        // vibration and sound URI are cleared so it does not alert twice; otherwise the old
        // notification with this ID is cancelled so setOnlyAlertOnce does not hold back the new
        // alert.
        if (NotificationSoundPlayer.getInstance().playSound(notification, message.needVibrate)) {
            notification.defaults &= ~Notification.DEFAULT_SOUND;
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;
            notification.sound = null;
        } else {
            notificationManager.cancel(message.notifyId);
        }

        // The ID is recorded for NOTIFICATION_CLEAR, and posting with an existing ID replaces that
        // notification.
        notifyIdSet.add(message.notifyId);
        notificationManager.notify(message.notifyId, notification);
        return notification;
    }
    /**
     * Looks up the icon in three places: the memory cache keyed by an MD5 of the URL, then a file
     * of that name under StorageConstant.getDebugLogcatPath() when the SD card is available, then
     * an HTTP GET. A decoded download is stored in both caches, and URLs not starting with "http"
     * are skipped.
     */
    private void setNotificationIconFromNet(NotificationCompat.Builder builder, String iconUrl) {
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(iconUrl) && iconUrl.startsWith("http")) {
            String fileName = FileCacheManager.getInstance().md5(iconUrl.getBytes());
            bitmap = BitmapCache.getInstance().getBitmap(fileName);
            boolean isSDCardExist = FileCacheManager.getInstance().isSdCardAvailable();
            if(bitmap == null && isSDCardExist){
                String filePath =  StorageConstant.getDebugLogcatPath()+fileName;
                byte datas[] = FileCacheManager.getInstance().read(filePath);
                // An empty or unreadable file counts as a cache miss and leads to the network
                // request.
                if(datas!=null && datas.length > 0){
                    bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
                }
            }
            if(bitmap == null){
                HttpResponse response = new BaseRequest(iconUrl, null, HttpMethod.GET).execute();
                if (response.isSuccess()) {
                    byte[] result = response.getBody();
                    Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
                    // A body that does not decode is not cached, so the next notification with
                    // this URL downloads it again.
                    if (bm != null) {
                        BitmapCache.getInstance().putBitmap(fileName, bm);
                        if (isSDCardExist) {
                            String path = StorageConstant.getDebugLogcatPath();
                            FileCacheManager.getInstance().saveFile(path, fileName, result);
                        }
                    }
                }
            }
        }
    }
    /**
     * Copies String, Long, Integer, Bundle and Parcelable values from the bundle into typed intent
     * extras, skipping null values; values of any other type, such as booleans, are not copied. A
     * Bundle value passes both the Bundle and Parcelable checks, so the second put stores the same
     * object again under its key.
     */
    private void fillBundleToIntent(Bundle bundle,Intent intent){
        if (bundle != null) {
            Set<String> keySet = bundle.keySet();
            if (keySet != null) {
                for (String key : keySet) {
                    if (bundle.get(key) == null) {
                        continue;
                    }
                    if (bundle.get(key) instanceof String) {
                        intent.putExtra(key, (String) bundle.get(key));
                    }
                    if (bundle.get(key) instanceof Long
                            || long.class.equals(bundle.get(key).getClass())) {
                        intent.putExtra(key, (Long) bundle.get(key));
                    }
                    if (bundle.get(key) instanceof Integer
                            || int.class.equals(bundle.get(key).getClass())) {
                        intent.putExtra(key, (Integer) bundle.get(key));
                    }
                    if (bundle.get(key) instanceof Bundle) {
                        intent.putExtra(key, (Bundle) bundle.get(key));
                    }
                    if (bundle.get(key) instanceof Parcelable) {
                        intent.putExtra(key, (Parcelable) bundle.get(key));
                    }
                }
            }
        }
    }
}

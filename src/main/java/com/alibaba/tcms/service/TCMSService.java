/*
 * Commands arrive on two threads: the main thread through onStartCommand, and a dedicated IPC
 * looper through the Messenger. Both lead into handleCommand. Channel start and stop, heartbeat
 * updates and async actions are posted to the shared LocalHandlerManager worker, so they run one
 * at a time in posting order. pushStarted is written only on that worker and read from the command
 * threads. Native callbacks go through pushListener, which passes typed envelopes to
 * PushClientManager and delivers plain payloads itself. The per-app maps are filled by app intents
 * and read when a notification is built.
 */
package com.alibaba.tcms.service;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.alibaba.tcms.notice.AlarmTimerManager;
import com.alibaba.tcms.notice.PushMessage;
import com.alibaba.wxlib.log.DumpCenter;
import com.alibaba.wxlib.util.SysUtil;

import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import unnamed.Action;
import unnamed.AliasUnbindHandler;
import unnamed.ApiResult;
import unnamed.AppKeyCheckHandler;
import unnamed.BindAliasAction;
import unnamed.ClientIdAction;
import unnamed.ClientIdHandler;
import unnamed.DebugExitHandler;
import unnamed.DebugModeHandler;
import unnamed.HeartbeatManager;
import unnamed.LogTracker;
import unnamed.Logger;
import unnamed.MsgStatisticManager;
import unnamed.PingAction;
import unnamed.PrivateChannelHandler;
import unnamed.PushClientManager;
import unnamed.PushDispatcher;
import unnamed.PushListener;
import unnamed.PushMessageParser;
import unnamed.RegisterAction;
import unnamed.SdkHelper;
import unnamed.ServerTime;
import unnamed.ServiceChooseHelper;
import unnamed.TagBindHandler;
import unnamed.TagUnbindHandler;
import unnamed.TcmsPushManager;
import unnamed.TokenQueryHandler;
import unnamed.UnregisterHandler;

/**
 * The push service (declared in its own ":TcmsService" process). On creation it starts the push
 * channel (TcmsPushManager / TCMPush) and keeps it; pushes become app broadcasts or notifications.
 * Apps reach it with "command" URIs xpushnative://xpush/NAME (as startService extras, or through
 * the Messenger a VConnManager binds to): the channel commands startPush, stopPush, serviceStart,
 * serviceStop, userTrackEvent and the few below, else the Action registered under NAME, which parses
 * the "body" extra and answers to the "receiver" extra. Actions UpdateServerTime, send_app_cid and
 * set_app_name carry app state; ALARM_NOTIFY shows a delayed notification.
 */
public class TCMSService extends Service {
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_RECEIVER = "receiver";
    private static final String TAG = "TCMSService";
    /**
     * Commands may come as full URIs or as bare names; handleCommand strips this prefix and
     * anything from "?" on.
     */
    private static final String COMMAND_PREFIX = "xpushnative://xpush/";

    /**
     * Server time minus local time in ms, as the app last reported it (UpdateServerTime).
     */
    public static volatile long sServerTimeOffset = 0;

    /**
     * Maps a command name to its action. It is filled only in onCreate, before any command can
     * reach the service, and is only read after that, from the main and IPC threads.
     */
    private final Map<String, Action> actions = new HashMap<String, Action>();
    /** Per app key: "<appKey>_SIcon" notification icon, read by PushMessageParser. */
    private final HashMap<String, Object> appInfos = new HashMap<String, Object>();
    /** Per app key: badge on / off; absent means on. */
    private final HashMap<String, Boolean> pushSettings = new HashMap<String, Boolean>();
    /** Per app key: "<appKey>_AppName", the title of notifications that have none. */
    private final HashMap<String, String> appNames = new HashMap<String, String>();
    /** Client id each app reported for its app key (send_app_cid). */
    private final Map<String, String> appClientIds = new HashMap<String, String>();
    /**
     * The shared LocalHandlerManager thread. Everything that touches the channel runs here, in the
     * order it was posted.
     */
    private Handler worker;
    /**
     * A separate looper keeps Messenger calls off the main thread. onDestroy quits it.
     */
    private HandlerThread ipcThread;
    /**
     * The data Bundle of each incoming Message is handled exactly like startService extras.
     */
    private Messenger messenger;
    /**
     * Becomes true only after a queued startPush has run, and false after a stopPush. It is
     * volatile because handleCommand reads it on other threads. A command that arrives before the
     * queued start runs therefore still sees false.
     */
    private volatile boolean pushStarted;

    /**
     * Installed through TcmsPushManager.setPushListener in onCreate. Its broadcasts use the
     * service as their context.
     */
    private final PushListener pushListener = new PushListener() {
        @Override
        public void onStatus(int status, String data) {
            // The server time is recorded in seconds with the connect state; only status 0 counts
            // as connected.
            MsgStatisticManager.getInstance().updateTcmsConnect(ServerTime.getServerTimeSeconds(), status == 0);
        }

        @Override
        public void onXpushStatus(int status, String data) {
            // The status is turned into a flag: 0 becomes 1 and any other value becomes 0, so
            // status 3 is broadcast as 0.
            Intent intent = new Intent("com.alibaba.mobileim.TCMS_NOTIFY_XPUSH_ENABLE_ACTION");
            intent.putExtra("tcms_action_from", getPackageName());
            intent.putExtra("xpush_enable_status", status == 0 ? 1 : 0);
            sendBroadcast(intent);
        }

        /**
         * Native pushes come as {"type":..,"data":..} envelopes and go to PushClientManager, which
         * hands an app's payload back here (through TcmsPushManager.dispatchPushData) under that
         * app's key.
         */
        @Override
        public void onPushData(long msgId, String appKey, String data, String sign, boolean isOnline) {
            // toJson gives null for null or non-JSON data, such as "hello". Such data goes to
            // deliver and ends up as a DATA_TYPE broadcast.
            JSONObject json = toJson(data);
            if (json != null && json.has("type")) {
                // Only enveloped messages are counted here.
                MsgStatisticManager.getInstance().updateMsgData(appKey, msgId);
                PushClientManager.getInstance().onPushData(msgId, appKey, data, sign, isOnline);
            } else {
                deliver(msgId, appKey, data, json, sign);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // init must come first: getHandler returns null before it, and every later post would
        // fail.
        LocalHandlerManager.getInstance().init();
        worker = LocalHandlerManager.getInstance().getHandler();
        ipcThread = new HandlerThread("TCMSService-ipc");
        ipcThread.start();
        // Each Message is handled on the IPC thread, never on the main thread.
        messenger = new Messenger(new Handler(ipcThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleCommand(msg.getData());
            }
        });
        // These keys are the NAME part of a command. A name missing here reaches runAction with no
        // action and is answered with code 2.
        register("ping", new PingAction());
        register("getClientId", new ClientIdAction());
        register("getServiceTime", new ClientIdHandler());
        register("updateDeviceToken", new TokenQueryHandler());
        register("bindAlias", new BindAliasAction(this));
        register("unbindAlias", new AliasUnbindHandler(this));
        register("setTag", new TagBindHandler(this));
        register("unsetTag", new TagUnbindHandler(this));
        register("enableMsgPush", new RegisterAction(this));
        register("unregClientId", new UnregisterHandler());
        register("getPrivateChannelNo", new PrivateChannelHandler());
        register("setDebug", new DebugModeHandler());
        register("debugExit", new DebugExitHandler());
        register("checkAppKey", new AppKeyCheckHandler());

        // The helpers are set up before the listener is set and the channel is started, so they
        // already exist when the first callback arrives.
        PushClientManager.getInstance().init(getApplicationContext());
        HeartbeatManager.initInstance(getApplicationContext());
        LogTracker.getInstance().init(getApplicationContext());
        MsgStatisticManager.getInstance().init();
        MsgStatisticManager.getInstance().startAliveCheck();
        TcmsPushManager.getInstance().setPushListener(pushListener);
        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(TAG.hashCode(),
                new ComponentName(this, KeepAliveService.class)).setPeriodic(15 * 60 * 1000L).build());
        // This only queues the start; the channel comes up later on the worker.
        startPush();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients talk only through the Messenger. Answers go back through the
        // ResultReceiver inside the Bundle, never through Message.replyTo.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart hands in a null intent. There is nothing to do, because onCreate has
        // already started the channel.
        if (intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        // Actions are checked before the command extra, so an intent with one of these actions is
        // never run as a command, even if it carries one.
        if ("UpdateServerTime".equals(action)) {
            // A missing extra resets the offset to 0.
            sServerTimeOffset = intent.getIntExtra("UpdateServerTimeExtra", 0);
        } else if ("send_app_cid".equals(action)) {
            String appKey = intent.getStringExtra("AppKey");
            synchronized (appClientIds) {
                // A later report for the same app key replaces the stored cid, and a null key is
                // stored like any other.
                appClientIds.put(appKey, intent.getStringExtra("AppCid"));
            }
        } else if ("set_app_name".equals(action)) {
            String appKey = intent.getStringExtra("AppKey");
            // Empty keys are ignored. The name goes under "<appKey>_AppName", the same key that
            // deliver reads.
            if (!TextUtils.isEmpty(appKey)) {
                ServiceChooseHelper.registerAppKey(this, appKey);
                synchronized (appNames) {
                    appNames.put(appKey + "_AppName", intent.getStringExtra("AppName"));
                }
            }
        } else if (AlarmTimerManager.ACTION_NOTIFY.equals(action)) {
            // Reaches here from the alarm that AlarmTimerManager set; an intent without a message
            // is dropped.
            PushMessage message = intent.getParcelableExtra(AlarmTimerManager.EXTRA_MESSAGE);
            if (message != null) {
                PushDispatcher.getInstance(getApplicationContext()).postNotification(message);
            }
        } else if (intent.hasExtra(EXTRA_COMMAND)) {
            handleCommand(intent.getExtras());
        }
        // START_STICKY asks the system to recreate the service after it is killed, so the channel
        // comes back through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The stop is queued on the worker thread, which outlives the service. Only the IPC thread
        // is quit here.
        stopPush();
        ipcThread.quit();
        super.onDestroy();
    }

    private void register(String name, Action action) {
        // Each action gets the service as its context before it can ever run.
        action.setContext(this);
        actions.put(name, action);
    }

    private void handleCommand(final Bundle extras) {
        String command = extras.getString(EXTRA_COMMAND);
        // A missing command becomes "". That matches no name and ends in runAction as an unknown
        // command.
        String name = command == null ? "" : command;
        if (name.startsWith(COMMAND_PREFIX)) {
            name = name.substring(COMMAND_PREFIX.length());
        }
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        final String body = extras.getString(EXTRA_BODY);
        // The receiver may be absent. reply then does nothing, and runAction substitutes a dummy
        // receiver.
        ResultReceiver receiver = extras.getParcelable(EXTRA_RECEIVER);
        Logger.debug(TAG, "command:" + command);
        if ("startPush".equals(name)) {
            startPush();
        } else if ("serviceStart".equals(name)) {
            // A start with login asks for a new channel login; a plain start only makes sure the channel is up.
            if (extras.getInt("withLogin", 0) == 1 || !pushStarted) {
                startPush();
            }
        } else if ("stopPush".equals(name) || "serviceStop".equals(name)) {
            // Both commands stop the channel, but only serviceStop also ends the service.
            // onDestroy then queues a second stop behind the first.
            stopPush();
            if ("serviceStop".equals(name)) {
                stopSelf();
            }
        } else if ("clearWearyCheck".equals(name)) {
            // The channel is restarted only when its status is not 0, the connected value.
            if (TcmsPushManager.getInstance().getTcmsStatus() != 0) {
                startPush();
            }
        } else if ("sendHeartbeat".equals(name)) {
            // The frequency is read on the worker, so it is ordered with pending starts and stops.
            worker.post(new Runnable() {
                @Override
                public void run() {
                    String channelNo = SysUtil.getPrivateChannelNo();
                    TcmsPushManager.getInstance().setHeartbeatInterval(channelNo,
                            HeartbeatManager.getInstance().getHeartFreq(channelNo));
                }
            });
        } else if ("userTrackEvent".equals(name)) {
            trackEvent(extras);
        } else if ("writeLogToFile".equals(name)) {
            // The file is written on the calling thread. The answer is 0 on success and -1
            // otherwise.
            reply(receiver, writeLogToFile(body) ? 0 : -1);
        } else {
            runAction(actions.get(name), body, receiver, command);
        }
    }

    private void runAction(final Action action, final String body, ResultReceiver resultReceiver, String command) {
        // A receiver with no handler lets actions always call send; anything sent to it is simply
        // dropped.
        final ResultReceiver receiver = resultReceiver != null ? resultReceiver : new ResultReceiver(null);
        if (action == null) {
            Logger.logWarn(TAG, "unknown command:" + command);
            // An unknown name gets code 2, which reply sends as result -1 with data false.
            reply(receiver, 2);
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // parse and handle run in the same try, so a body that fails to parse is
                    // answered the same way as a failing handler.
                    action.handle(action.parse(body), receiver);
                } catch (Exception e) {
                    // a body the action cannot read: answer "bad arguments" instead of leaving the caller waiting
                    Logger.logErrorThrowable(TAG, e);
                    reply(receiver, 2);
                }
            }
        };
        // Async actions run on the worker, in order with channel work. The others run at once on
        // the caller's thread, which is the main or IPC thread.
        if (action.isAsync()) {
            worker.post(task);
        } else {
            task.run();
        }
    }

    private void reply(ResultReceiver receiver, int code) {
        // With no receiver, nobody is waiting, so nothing is sent.
        if (receiver == null) {
            return;
        }
        // Code 0 sends result 0 with data true. Code 2 sends result -1, while the string form of
        // the ApiResult still carries code 2 and data false.
        ApiResult<Boolean> result = new ApiResult<Boolean>();
        result.setCode(code);
        result.setData(code == 0);
        Bundle data = new Bundle();
        data.putString("data", result.toString());
        receiver.send(code == 0 ? 0 : -1, data);
    }

    private void startPush() {
        // Running on the worker keeps repeated starts and stops in order. pushStarted changes only
        // after the call returns.
        worker.post(new Runnable() {
            @Override
            public void run() {
                TcmsPushManager.getInstance().startPush(TCMSService.this);
                pushStarted = true;
            }
        });
    }

    private void stopPush() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                TcmsPushManager.getInstance().stopPush();
                pushStarted = false;
            }
        });
    }

    /**
     * Extras from XPushManager.trackEvent: log_* fields, any other string extra is a property.
     */
    private void trackEvent(Bundle extras) {
        // Extras {command, log_page:"p", shop:"a", count:3} give properties {shop=a}. count is
        // skipped because it is not a string, and command and the log_ fields are never
        // properties.
        Properties properties = new Properties();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.startsWith("log_") && !EXTRA_COMMAND.equals(key) && value instanceof String) {
                properties.put(key, value);
            }
        }
        // Missing extras default to log_type 2 and no report.
        LogTracker.getInstance().trackEvent(extras.getInt("log_type", 2), extras.getString("log_event_id"),
                extras.getString("log_page"), extras.getString("log_arg1"), extras.getString("log_arg2"),
                extras.getString("log_arg3"), properties, extras.getString("log_extra"),
                extras.getBoolean("log_with_report", false), extras.getString("log_appkey"));
    }

    /**
     * An app's payload: a notification ({"extradata":{"cmdid":1,"params":{..}}}) is counted and
     * shown, anything else is broadcast to the app's package as DATA_TYPE.
     */
    private void deliver(long msgId, String appKey, String data, JSONObject json, String sign) {
        // When the app key maps to no package, the service's own package is used.
        String pkg = SdkHelper.findPackageByAppKey(this, appKey);
        if (TextUtils.isEmpty(pkg)) {
            pkg = getPackageName();
        }
        // Arrival is reported before the message is shown.
        if (json != null && json.has("extradata")) {
            PushMessageParser.reportArrival(data, appKey, msgId);
            // The appNames lock also guards appInfos and pushSettings during dispatch, because
            // set_app_name writes appNames from the main thread while pushes come in on another
            // thread.
            synchronized (appNames) {
                if (!appInfos.containsKey(appKey + "_SIcon")) {
                    // This service's own icon and label are filled in only when the app has not
                    // set them, so values the app gave always win.
                    appInfos.put(appKey + "_SIcon", getApplicationInfo().icon);
                }
                if (appNames.get(appKey + "_AppName") == null) {
                    appNames.put(appKey + "_AppName", getApplicationInfo().loadLabel(getPackageManager()).toString());
                }
                PushMessageParser.dispatchPushMessage(getApplicationContext(), json, pkg, appKey, appInfos, pushSettings, appNames);
            }
        } else {
            Intent intent = new Intent("com.alibaba.tcms.TCMSRECEIVER");
            // The explicit package limits the broadcast to that one app.
            intent.setPackage(pkg);
            intent.putExtra("xpush_type", "DATA_TYPE");
            intent.putExtra("xpush_msg_id", msgId);
            intent.putExtra("xpush_data", data);
            intent.putExtra("xpush_msg_sign", sign);
            sendBroadcast(intent);
        }
    }

    private static JSONObject toJson(String data) {
        try {
            // Any parse failure gives null, and callers then treat the data as a plain payload.
            return data == null ? null : new JSONObject(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends this service's dump (as for "dumpsys ... TCMSService") to fileName.
     */
    private boolean writeLogToFile(String fileName) {
        // An empty or null name gives false without opening a file.
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }
        PrintWriter writer = null;
        try {
            // Opening in append mode keeps earlier dumps in the file.
            writer = new PrintWriter(new FileWriter(fileName, true));
            // No descriptor is passed, so DumpCenter receives null as well.
            dump(null, writer, new String[0]);
            return true;
        } catch (IOException e) {
            Logger.logErrorThrowable(TAG, e);
            return false;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("TCMSService:");
        // The offset and the channel flag are printed first. Then each app's cid is printed under
        // the cid map's lock, followed by DumpCenter's output.
        writer.println(" serverTimeOffset:" + sServerTimeOffset);
        writer.println(" pushStarted:" + pushStarted);
        synchronized (appClientIds) {
            for (Map.Entry<String, String> entry : appClientIds.entrySet()) {
                writer.println(" appKey:" + entry.getKey() + " cid:" + entry.getValue());
            }
        }
        DumpCenter.dump(fd, writer, args);
    }
}

package com.alibaba.tcms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.alibaba.tcms.service.TCMSService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.ApiResult;
import unnamed.ConnListener;
import unnamed.ListenerManager;
import unnamed.Logger;
import unnamed.PushCallbackManager;
import unnamed.PushInitializer;
import unnamed.PushListener2;
import unnamed.ServerResponse;
import unnamed.ServiceChooseHelper;
import unnamed.TcmResultParser;

/**
 * App side of the link to the push service (TCMSService, possibly in another process or package).
 * The link is a binding: ConnListener.onOpen / onClose follow it. Requests are "command" URIs
 * (xpushnative://xpush/...) with a body; the service's Action answers through a ResultReceiver
 * with a Bundle "data" (an ApiResult in JSON). Requests go through the bound Messenger, or as a
 * startService command while no binding is up. The service's broadcasts
 * "com.alibaba.tcms.TCMSRECEIVER" (a new client id, data pushed to the app) are passed on to the
 * PushListener2s and to the app's PushInitializer.
 */
public class VConnManager {
    public static final String ACTION_TCMS_RECEIVER = "com.alibaba.tcms.TCMSRECEIVER";
    /** Signature permission (manifest) a sender of the push broadcasts must hold: this maker's apps only. */
    public static final String PERMISSION_TCMS_BROADCAST = "com.milavan.wireless.permission.TCMS_BROADCAST";
    private static final String COMMAND_PREFIX = "xpushnative://xpush/";
    private static final long REQUEST_TIMEOUT = 20 * 1000L;
    private static final VConnManager INSTANCE = new VConnManager();

    /**
     * App key given at init; SdkHelper registers this package's push client under it.
     */
    public static String appKey;

    private Context context;
    private ComponentName component;
    private volatile Messenger service;
    private volatile boolean connected;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder == null ? null : new Messenger(binder);
            connected = true;
            for (ConnListener listener : ListenerManager.getInstance().getListeners().values()) {
                listener.onOpen();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            connected = false;
            for (ConnListener listener : ListenerManager.getInstance().getListeners().values()) {
                listener.onClose();
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String type = intent.getStringExtra("xpush_type");
            String data = intent.getStringExtra("xpush_data");
            PushInitializer initializer = PushCallbackManager.getInstance().getCallback();
            if ("com.alibaba.tcms.CLIENTID_UPDATE".equals(type)) {
                // The service renewed the client id: cached ids are stale, the app reports the new one.
                for (PushListener2 listener : ListenerManager.getInstance().getStatusListeners()) {
                    listener.onNotification(ctx, data);
                }
                if (initializer != null) {
                    initializer.setAccountName(data);
                }
            } else if ("DATA_TYPE".equals(type) && initializer != null) {
                initializer.initPush(ctx, data);
            }
        }
    };

    private VConnManager() {
    }

    public static VConnManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the listeners and, on the first call, binds to the push service. A listener added
     * while the link is already up gets onOpen at once.
     */
    public synchronized void init(Context ctx, String key, ConnListener connListener, PushListener2 pushListener) {
        appKey = key;
        ListenerManager.getInstance().addListener(connListener);
        if (pushListener != null) {
            ListenerManager.getInstance().addStatusListener(pushListener);
        }
        if (context == null) {
            context = ctx.getApplicationContext();
            IntentFilter filter = new IntentFilter(ACTION_TCMS_RECEIVER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, PERMISSION_TCMS_BROADCAST, null, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, PERMISSION_TCMS_BROADCAST, null);
            }
            String pkg = ServiceChooseHelper.getRegInfo(context, true).appname;
            component = new ComponentName(pkg == null ? context.getPackageName() : pkg, TCMSService.class.getName());
            Intent intent = new Intent();
            intent.setComponent(component);
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else if (connected && connListener != null) {
            connListener.onOpen();
        }
    }

    /**
     * Sends cmd with body to the push service and waits for its answer. Returns null when the
     * service cannot be reached or does not answer in time (at once on the main thread while
     * unbound, since the service would then run its command on this very thread).
     */
    public ServerResponse requestService(String body, String cmd) {
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] result = new String[1];
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultData == null ? null : resultData.getString("data");
                latch.countDown();
            }
        };
        boolean viaBinding = service != null;
        if (!send(cmd, body, resultReceiver)) {
            return null;
        }
        long timeout = (!viaBinding && Looper.myLooper() == Looper.getMainLooper()) ? 0 : REQUEST_TIMEOUT;
        try {
            if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                Logger.logWarn("VConnManager", "no answer to " + cmd);
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        }
        return new ServerResponse(result[0]);
    }

    /**
     * Restarts the push channel.
     */
    public void resetConnection() {
        send(COMMAND_PREFIX + "startPush", null, null);
    }

    /**
     * Retries the channel at once if it is down, instead of waiting for the next attempt.
     */
    public void clearWearyCheck() {
        send(COMMAND_PREFIX + "clearWearyCheck", null, null);
    }

    public void sendHeartbeat() {
        send(COMMAND_PREFIX + "sendHeartbeat", null, null);
    }

    /**
     * The channel number the push service uses, "" when it cannot be had.
     */
    public String getPrivateChannelNo() {
        ServerResponse response = requestService(null, COMMAND_PREFIX + "getPrivateChannelNo");
        if (response == null || response.getResult() == null) {
            return "";
        }
        TcmResultParser<String> parser = new TcmResultParser<String>() {
            @Override
            protected String convertData(Object data) {
                return data == null ? null : data.toString();
            }
        };
        ApiResult<String> result = parser.parse(response.getResult());
        return result != null && result.isSuccess() && result.getData() != null ? result.getData() : "";
    }

    /**
     * Has the push service append its own state to fileName; returns when it is written.
     */
    public void writeLogToFile(String fileName) {
        requestService(fileName, COMMAND_PREFIX + "writeLogToFile");
    }

    private boolean send(String cmd, String body, ResultReceiver resultReceiver) {
        if (context == null) {
            return false;
        }
        Bundle request = new Bundle();
        request.putString(TCMSService.EXTRA_COMMAND, cmd);
        request.putString(TCMSService.EXTRA_BODY, body);
        if (resultReceiver != null) {
            request.putParcelable(TCMSService.EXTRA_RECEIVER, resultReceiver);
        }
        Messenger m = service;
        if (m != null) {
            Message message = Message.obtain();
            message.setData(request);
            try {
                m.send(message);
                return true;
            } catch (RemoteException e) {
                service = null;
            }
        }
        Intent intent = new Intent();
        intent.setComponent(component);
        intent.putExtras(request);
        try {
            return context.startService(intent) != null;
        } catch (Exception e) {
            Logger.logError("VConnManager", "startService " + cmd + " failed: " + e.getMessage());
            return false;
        }
    }
}

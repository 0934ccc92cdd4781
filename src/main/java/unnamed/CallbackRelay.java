/*
 * Relays a child page's result to one ResultCallback through a broadcast receiver. On the action
 * "action_callback" the receiver gives the callback the code, plus the "callback_data" extra when
 * that extra is an Intent. It then unregisters itself from the host's Context when there is one,
 * so each registration serves a single broadcast.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 子页面结果回调中继类。
 */

public class CallbackRelay {

    private static final String TAG = CallbackRelay.class.getName();
    private List<String> pendingActions = new ArrayList<String>();
    private ResultCallback callback;
    /** 页面结果回调BroadcastReceiver。 */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action_callback")) {
                Bundle bundle = intent.getExtras();
                Object callbackData = bundle.get("callback_data");
                // A missing code defaults to 0.
                int callbackCode = intent.getIntExtra("callback_code", 0);
                if (callbackData != null && callbackData instanceof Intent) {
                    Intent data = (Intent)callbackData;
                    if (getCallback(CallbackRelay.this) != null) {
                        getCallback(CallbackRelay.this).onResult(callbackCode, data);
                    }
                    // Cleared only after an Intent result, so the callback survives a result with
                    // no Intent data but not one that carries an Intent.
                    setCallback(CallbackRelay.this, null);
                } else {
                    if (getCallback(CallbackRelay.this) != null) {
                        getCallback(CallbackRelay.this).onResult(callbackCode, null);
                    }
                }
            }

            // Runs for every broadcast, including actions other than action_callback.
            if (getHost().getContext() != null) {
                getHost().getContext().unregisterReceiver(getResultReceiver(CallbackRelay.this));
            }
        }
    };

    private ContextHolder host;

    public CallbackRelay(ContextHolder host) {
        this.setHost(host);
    }

    public ContextHolder getHost() {
        return host;
    }

    public void setHost(ContextHolder host) {
        this.host = host;
    }

    public static String PUSH_URL_PATTERN = "wx://push\\?(.+)|wxtab://show\\?(.+)";
    public static String WEIXIN_SCHEME = "weixin://";

    /**
     * These static accessors give the anonymous receiver, and outside code, the private receiver
     * and callback fields.
     */
    public static BroadcastReceiver getResultReceiver(CallbackRelay instance) {
        return instance.resultReceiver;
    }

    public static ResultCallback getCallback(CallbackRelay instance) {
        return instance.callback;
    }

    public static ResultCallback setCallback(CallbackRelay instance, ResultCallback callback) {
        instance.callback = callback;
        return instance.callback;
    }
}

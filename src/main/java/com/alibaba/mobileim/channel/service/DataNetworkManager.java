/*
 * An eagerly created singleton with no state. Each call asks Android's ConnectivityManager afresh
 * through the channel's application context and logs the result, so nothing is cached and callers
 * always get the current network.
 */
package com.alibaba.mobileim.channel.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.mobileim.channel.IMChannel;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * Finds the data network the channel may log in over (ConnectivityManager.TYPE_*, -1 when none is
 * connected).
 */
public class DataNetworkManager {
    private static final String TAG = "DataNetworkManager";
    private static final DataNetworkManager INSTANCE = new DataNetworkManager();

    public static DataNetworkManager getInstance() {
        return INSTANCE;
    }

    /** Looks up the connected network now and returns its type. */
    public int searchActiveDataNetworkType() {
        // The result also stays -1 when the application context or the connectivity service is
        // missing, or when a network exists but is not yet connected, for example while it is
        // still connecting.
        int type = -1;
        Context context = IMChannel.getApplication();
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                type = info.getType();
            }
        }
        WxLog.d(TAG, "active data network type: " + type);
        return type;
    }
}

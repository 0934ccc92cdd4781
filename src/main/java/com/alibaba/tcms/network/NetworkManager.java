/*
 * Maps the active connection to a CommuType. A missing or unconnected network gives NONE and Wi-Fi
 * gives WIFI. Any other type is sorted by its telephony subtype into 2G, 3G or 4G, with MOBILE for
 * everything else. The connectivity service is asked again on each call, so no result is cached.
 */
package com.alibaba.tcms.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alibaba.wxlib.util.SysUtil;

/**
 * Reads the current network type from the connectivity service.
 */
public class NetworkManager {
    private static final NetworkManager INSTANCE = new NetworkManager();

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * The type of the active network, NONE when there is none or it is not connected.
     */
    public CommuType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) SysUtil.sApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network rather than failing.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return CommuType.NONE;
        }
        // Only Wi-Fi is checked by type. Every other connected type goes on to the subtype switch.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return CommuType.WIFI;
        }
        // Subtypes that are not listed, including newer ones such as NETWORK_TYPE_NR, yield
        // MOBILE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return CommuType.G2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return CommuType.G3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return CommuType.G4;
            default:
                return CommuType.MOBILE;
        }
    }
}

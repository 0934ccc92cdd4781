/*
 * Static settings shared by the whole process, written during client start-up and read through
 * plain getters without locking.
 */
package com.alibaba.mobileim.channel;

import android.app.Application;

import com.alibaba.mobileim.channel.constant.WXType;
import com.alibaba.wxlib.util.SysUtil;

/**
 * Process-wide settings of the IM channel: debug switch, the Application, the app id the client
 * was started with, the push client id and switch, version and environment.
 */
public class IMChannel {

    public static boolean DEBUG = false;

    /** App id given at client init (1 the main app, 2 the WW app, others SDK hosts). */
    public static int sAppId;

    /** Client id the push service assigned. */
    public static String sClientId;

    public static boolean sXpushEnable;

    /** Server environment the client runs against; set at client init. */
    public static WXType.WXEnvType sEnvType = WXType.WXEnvType.online;

    /** The Application set at init (SysUtil.setApplication). */
    public static Application getApplication() {
        // Reads SysUtil.sApp at call time.
        return SysUtil.sApp;
    }

    public static int getAppId() {
        return sAppId;
    }

    public static String getIMVersion() {
        // Comes from the VersionInfo constant.
        return VersionInfo.VERSION_NAME;
    }

    public static boolean isWxAppId() {
        // True only for app id 1; every other id, including 2, gives false.
        return sAppId == 1;
    }

    public static WXType.WXEnvType getEnvType() {
        return sEnvType;
    }
}

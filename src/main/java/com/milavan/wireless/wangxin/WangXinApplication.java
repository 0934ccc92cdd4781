/*
 * Application entry point: after base startup, it turns off the library's file logging and then
 * initializes the IM manager with this application.
 */
package com.milavan.wireless.wangxin;

import com.milavan.wireless.MilavanApplication;

import com.alibaba.wxlib.util.SysUtil;

import unnamed.IMManager;

public class WangXinApplication extends MilavanApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // turn off logging to file
        SysUtil.sEnableLogToFile = false;

        IMManager.getInstance().init(this);
    }
}

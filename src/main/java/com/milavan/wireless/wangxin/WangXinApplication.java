package com.milavan.wireless.wangxin;

import android.app.Application;

import com.alibaba.wxlib.util.SysUtil;

import unnamed.IMManager;

public class WangXinApplication extends Application {

    @Override
    public void onCreate() {
        // Disabling file logging before init means the IM setup below already runs without it.
        super.onCreate();
        // turn off logging to file
        SysUtil.sEnableLogToFile = false;

        IMManager.getInstance().init(this);
    }
}

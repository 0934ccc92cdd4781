/*
 * Maps each of eleven plugin factory constants to a fully qualified class-name string, which is
 * set in the constructor and returned unchanged by getClsName.
 */
package com.alibaba.wxlib.di;

public enum PluginNameEnum {
    /**
     * XPlugin工厂
     */
    TribePluginWxSdkFactory("com.alibaba.mobileim.xplugin.tribe.TribePluginWxSdkFactory"),
    SupportPluginWxSdkFactory("com.alibaba.mobileim.xplugin.support.SupportPluginWxSdkFactory"),
    TribePluginCoreFactory("com.alibaba.mobile.xplugin.tribe.TribePluginCoreFactoryImpl"),
    SupportPluginCoreFactory("com.alibaba.mobileim.xplugin.support.SupportPluginCoreFactoryImpl"),
    TribePluginKitFactory("com.alibaba.mobileim.xplugin.tribe.XTribePluginKitFactoryImpl"),
    SupportPluginKitFactory("com.alibaba.mobileim.xplugin.support.XSupportPluginKitFactoryImpl"),
    VideoChatPluginKitFactory("com.aliaba.mobileim.xplugin.videochat.XVideoChatPluginKitFactoryImpl"),
    ExpressionPkgPluginFactory("com.alibaba.mobileim.xplugin.expressionpkg.XExpressionPkgPluginFactoryImpl"),
    FileTransferPluginFactory("com.alibaba.mobileim.xplugin.filetransfer.XFileTransferPluginFactoryImpl"),

    /*小米推送*/
    MiPushPluginFactory("com.alibaba.mipush.MiPushManagerPluginFactoryImpl"),
    /*华为推送*/
    HWPushPluginFactory("com.alibaba.hwpush.HWPushManagerPluginFactoryImpl"),
    /**
     * The lone semicolon ends the constant list so the field and constructor can follow.
     */
    ;


    /**
     * Holds a dotted class name of the form Class.forName accepts; nothing here checks that such a
     * class exists.
     */
    private String clsName;

    PluginNameEnum(String clsName) {
        this.clsName = clsName;
    }

    public String getClsName() {
        return clsName;
    }
}

/*
 * Answers whether an action is happening for the first time, keyed by each FirstTimeAction's
 * mAction string. The installation check pairs an in-memory map with a stored preference so the
 * answer holds across restarts; the login check uses memory only and is reset by clear.
 */
package com.alibaba.wxlib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 检查是否是第一次做操作
 */
public class FirstTimeUtil {

    private static Map<String, Boolean> sFirstTimeAfterLoginMap = new HashMap<>();
    private static Map<String, Boolean> sFirstTimeAfterInstallationMap = new HashMap<>();

    private static SharedPreferences sSharedPreferences;

    public enum FirstTimeAction {
        WITHDRAW_MESSAGE("ChattingFragment_WithdrawMessage"),
        HW_PUSH_CLICK("NoPage_HwPushClick"),
        HW_PUSH_OPEN_SETTING("NoPage_HwOpenPushSetting"),
        HW_EMUI_MONITOR("NoPage_HwEMUIMonitor"),
        AUDIO2TEXT_ON("NoPage_Audio2Text_On"),
        AUDIO2TEXT_OFF("NoPage_Audio2Text_Off"),
        AUDIO2TEXT_GUIDE("NoPage_Audio2Text_Guide"),

        CHAT_ROBOT_REC_MODIFY("ChatRobotRecModify"),
        SELECT_TRIBE_AT_MEMBER("SelectTribeMember_AtMember"),;

        public String mAction;

        FirstTimeAction(String action){
            this.mAction = action;
        }
    }
    /**
     * @return 是否第一次安装后操作
     */
    public static boolean isFirstTimeAfterInstallation(FirstTimeAction action) {
        boolean isFirstTime = false;
        // Only the first call per action in a process reads the preference; every later call skips
        // this block and returns false.
        if(!sFirstTimeAfterInstallationMap.containsKey(action.mAction)) {
            //如果在内存中找不到这个值，且SP中没有这个值(第一次判断),则认为是第一次
            isFirstTime = getSharedPreferences().getBoolean(action.mAction, true);
            //这里来保证如果SP没有这个值，这个方法会保证下次判断为false
            if(!getSharedPreferences().contains(action.mAction)) {
                // An absent key means never asked before, so true is returned now and false is
                // stored for later runs; a stored false yields false.
                getSharedPreferences().edit().putBoolean(action.mAction, false).apply();
            }
            sFirstTimeAfterInstallationMap.put(action.mAction, false);
        }

        return isFirstTime;
    }

    public static SharedPreferences getSharedPreferences(){
        if(sSharedPreferences == null){
            sSharedPreferences = SysUtil.getApplication().getSharedPreferences("FirstTimeUtil", Context.MODE_PRIVATE);
        }

        return sSharedPreferences;
    }

    /**
     * 是否第一次登录后操作
     */
    public static boolean isFirstTimeAfterLogin(FirstTimeAction action){
        boolean isFirstTime = false;
        // True on the first call per action, then false until clear empties the map.
        if(!sFirstTimeAfterLoginMap.containsKey(action.mAction)){
            sFirstTimeAfterLoginMap.put(action.mAction, false);
            isFirstTime = true;
        }

        return isFirstTime;
    }

    public static void clear(){
        // Leaves the installation map untouched, so installation answers stay false within the
        // process.
        sFirstTimeAfterLoginMap.clear();
    }
}

/*
 * Counts how quickly one-to-one chat messages reach the app layer and reports the results as
 * counters through AppMonitorWrapper. monitorMsgArriveToApp takes a snapshot of a batch of
 * messages and, on a pool thread, sorts each into an online or an offline path. Each path compares
 * the message time with one server-time reading against four ascending windows and commits one
 * aggregate counter per window. When a per-account preference is on, it also commits one per-user
 * counter per window. A message timed between the stored logout time and the stored login time
 * gets a separate code; updateLogoutTime and updateLoginTime keep those two times in the
 * "IMMsgStatistics" preferences.
 */
package com.alibaba.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alibaba.mobileim.channel.message.MessageItem;
import com.alibaba.mobileim.channel.service.WXContextDefault;
import com.alibaba.mobileim.channel.util.AccountUtils;
import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.alibaba.wxlib.util.AppMonitorWrapper;
import com.alibaba.wxlib.util.IMPrefsTools;
import com.alibaba.wxlib.util.SysUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton with a private constructor; callers reach it only through getInstance.
 */
public class MsgArriveRateStatisticsManager {
    /**
     * 单聊
     */
    public static final int TYPE_P2P = 0;
    /**
     * 群聊
     */
    public static final int TYPE_TRIBE = 1;
	private static final String TAG = "MsgArriveRateStatistics";

    /**
     * Delay windows in seconds, checked against nowTime minus the message time. They must stay
     * ascending, because each window's hit bit is OR-ed into the code carried over from the
     * shorter window.
     */
    private final int TIMEOUT_0 = 10;
    private final int TIMEOUT_1 = 1 * 60;
    private final int TIMEOUT_3 = 3 * 60;
    private final int TIMEOUT_10 = 10 * 60;

    private final String MONITOR_MODULE = "IMMsg";
    private final String MONITOR_POINT_OFFLINE_APP_0 = "AppArrivalOffLineRate0";
    private final String MONITOR_POINT_OFFLINE_APP_1 = "AppArrivalOffLineRate";
    private final String MONITOR_POINT_OFFLINE_APP_3 = "AppArrivalOffLineRate3";
    private final String MONITOR_POINT_OFFLINE_APP_10 = "AppArrivalOffLineRate10";
    private final String MONITOR_POINT_ONLINE_APP_0 = "AppArrivalOnLineRate0";
    private final String MONITOR_POINT_ONLINE_APP_1 = "AppArrivalOnLineRate";
    private final String MONITOR_POINT_ONLINE_APP_3 = "AppArrivalOnLineRate3";
    private final String MONITOR_POINT_ONLINE_APP_10 = "AppArrivalOnLineRate10";
    private final String MONITOR_POINT_PER_P2P_ONLINE_APP_0 = "AppArrivalPerP2POnLineRate0";
    private final String MONITOR_POINT_PER_P2P_ONLINE_APP_1 = "AppArrivalPerP2POnLineRate";
    private final String MONITOR_POINT_PER_P2P_ONLINE_APP_3 = "AppArrivalPerP2POnLineRate3";
    private final String MONITOR_POINT_PER_P2P_ONLINE_APP_10 = "AppArrivalPerP2POnLineRate10";
    private final String MONITOR_POINT_PER_P2P_OFFLINE_APP_0 = "AppArrivalPerP2POffLineRate0";
    private final String MONITOR_POINT_PER_P2P_OFFLINE_APP_1 = "AppArrivalPerP2POffLineRate";
    private final String MONITOR_POINT_PER_P2P_OFFLINE_APP_3 = "AppArrivalPerP2POffLineRate3";
    private final String MONITOR_POINT_PER_P2P_OFFLINE_APP_10 = "AppArrivalPerP2POffLineRate10";

    /**
     * Bound to the main looper so the debug toast, raised on a pool thread, is shown on the UI
     * thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private MsgArriveRateStatisticsManager() {}

    public static MsgArriveRateStatisticsManager getInstance() {
        return MsgArriveRateStatisticsManagerHolder.INSTANCE;
    }

    /**
     * INSTANCE is built when this holder class is first loaded, on the first getInstance call. JVM
     * class initialisation guarantees a single construction without explicit locking.
     */
    static class MsgArriveRateStatisticsManagerHolder {
        static MsgArriveRateStatisticsManager INSTANCE = new MsgArriveRateStatisticsManager();

        private MsgArriveRateStatisticsManagerHolder() {}
    }

    /**
     * 监控消息达到应用层指标
     * @param msgList 监控的消息集合
     * @param type @see {@link MsgArriveRateStatisticsManager#TYPE_TRIBE}{@link MsgArriveRateStatisticsManager#TYPE_P2P}
     */
    public void monitorMsgArriveToApp(final List<MessageItem> msgList, final WXContextDefault wxContextDefault, final int type) {
        // Tribe batches are dropped here, so only the TYPE_P2P path reaches the counters.
        if (msgList == null || type == TYPE_TRIBE) return;

        // Read once before posting, so every message in the batch is measured against the same
        // moment. The division by 1000 matches the seconds-based TIMEOUT values.
        final long notTime = wxContextDefault.getServerTime() / 1000;
        // The background loop iterates this shallow copy, so the caller may change its own list
        // after this call returns. The items themselves are shared.
        final List<MessageItem> msgListCopy = new ArrayList<>(msgList);
        WXThreadPoolMgr.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (msgListCopy) {
                    for (int i = 0; i < msgListCopy.size(); i++) {
                        MessageItem msg = msgListCopy.get(i);
                        long msgTime = msg.getTime();
                        // A non-positive time ends the whole loop, so any later messages in the
                        // batch are not counted either.
                        if (msgTime <= 0) {
                            WxLog.d(TAG, "msgId:" + msg.getMsgId());
                            break;
                        }
                        boolean isDuringLogout = isMsgSendDuringLogout(msgTime, wxContextDefault.getAccount());
                        // Either the offline getter or a non-zero offline flag sends the message
                        // down the offline path.
                        if (msg.isOffline() || msg.getOfflineMsgFlag() != 0) {
                            monitorOffLineMsgToApp(wxContextDefault, isDuringLogout, notTime, msgTime, type, msg.getSubType());
                        } else {
                            monitorMsgToApp(wxContextDefault, isDuringLogout, notTime, msgTime, type, msg.getSubType());
                        }
                    }

                }
            }
        });


    }

    /**
     * Builds a code for each window: 2 if the message is outside the logout window, plus 1 if it
     * arrived within the window. For example, with no logout and a 30-second delay the code is "2"
     * for 10 s and "3" for 1, 3 and 10 min. The per-user value is the short user ID plus "_1" for
     * a hit or "_0" for a miss.
     */
    private void monitorMsgToApp(WXContextDefault wxContextDefault, boolean isDuringLogout, long nowTime, long msgTime, int type, int msgType) {
        boolean enableMonitorPerP2POnLine = IMPrefsTools.getBooleanPrefs(SysUtil.sApp, wxContextDefault.getAccount() + "_enable_monitor_per_msg_arrive", false);
        String prefixUserId = AccountUtils.getShortUserID(wxContextDefault.getAccount());
        int temp = 0;
        int userId = 0;
        // Bit 2 marks a message that was not sent while the account was logged out.
        temp = isDuringLogout ? 0 : 2;
        if (nowTime <= msgTime + TIMEOUT_0) {
            temp = temp | 1;
            userId = 1;
        } else {
            temp = temp | 0;
            userId = 0;
            // Only debug builds toast and log the two times, and only for the first window, since
            // a miss there is what triggers it.
            if(SysUtil.isDebug()) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SysUtil.sApp, "DEBUG: 在线消息延迟了，请通知相关开发排查！", Toast.LENGTH_LONG).show();
                    }
                });
                WxLog.d(TAG, "nowTime:" + nowTime + ", msgTime:" + msgTime);
            }
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_ONLINE_APP_0, String.valueOf(temp), 1.0);
        if (enableMonitorPerP2POnLine) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_PER_P2P_ONLINE_APP_0, prefixUserId + "_" + userId, 1.0);
        }
        // temp is never cleared, so a hit in a shorter window keeps bit 1 set here. That is
        // consistent, because a message inside 10 s is also inside 60 s. userId, in contrast, is
        // reassigned on every window.
        if (nowTime <= msgTime + TIMEOUT_1) {
            temp = temp | 1;
            userId = 1;
        } else {
            temp = temp | 0;
            userId = 0;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_ONLINE_APP_1, String.valueOf(temp), 1.0);
        if (enableMonitorPerP2POnLine) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_PER_P2P_ONLINE_APP_1, prefixUserId + "_" + userId, 1.0);
        }
        temp = temp | 0;
        if (nowTime <= msgTime + TIMEOUT_3) {
            temp = temp | 1;
            userId = 1;
        } else {
            temp = temp | 0;
            userId = 0;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_ONLINE_APP_3, String.valueOf(temp), 1.0);
        if (enableMonitorPerP2POnLine) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_PER_P2P_ONLINE_APP_3, prefixUserId + "_" + userId, 1.0);
        }
        temp = temp | 0;
        if (nowTime <= msgTime + TIMEOUT_10) {
            temp = temp | 1;
            userId = 1;
        } else {
            temp = temp | 0;
            userId = 0;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_ONLINE_APP_10, String.valueOf(temp), 1.0);
        if (enableMonitorPerP2POnLine) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_PER_P2P_ONLINE_APP_10, prefixUserId + "_" + userId, 1.0);
        }
    }

    /**
     * Uses the same code scheme and the same preference key as the online path, but shows no debug
     * toast and ends with a raw delay counter.
     */
    private void monitorOffLineMsgToApp(WXContextDefault wxContextDefault, boolean isDuringLogout, long nowTime, long msgTime, int type, int msgType) {
        boolean enableMonitorPerP2POffLine = IMPrefsTools.getBooleanPrefs(SysUtil.sApp, wxContextDefault.getAccount() + "_enable_monitor_per_msg_arrive", false);
        String prefixUserId = AccountUtils.getShortUserID(wxContextDefault.getAccount());
        int temp = 0;
        int userId = 0;
        temp = isDuringLogout ? 0 : 2;
        if (nowTime <= msgTime + TIMEOUT_0) {
            temp = temp | 1;
            userId = 1;
        } else {
            temp = temp | 0;
            userId = 0;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_OFFLINE_APP_0, String.valueOf(temp), 1.0);
        if (enableMonitorPerP2POffLine) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_PER_P2P_OFFLINE_APP_0, prefixUserId + "_" + userId, 1.0);
        }
        if (nowTime <= msgTime + TIMEOUT_1) {
            temp = temp | 1;
            userId = 1;
        } else {
            temp = temp | 0;
            userId = 0;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_OFFLINE_APP_1, String.valueOf(temp), 1.0);
        if (enableMonitorPerP2POffLine) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_PER_P2P_OFFLINE_APP_1, prefixUserId + "_" + userId, 1.0);
        }
        temp = temp | 0;
        if (nowTime <= msgTime + TIMEOUT_3) {
            temp = temp | 1;
            userId = 1;
        } else {
            temp = temp | 0;
            userId = 0;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_OFFLINE_APP_3, String.valueOf(temp), 1.0);
        if (enableMonitorPerP2POffLine) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_PER_P2P_OFFLINE_APP_3, prefixUserId + "_" + userId, 1.0);
        }
        temp = temp | 0;
        if (nowTime <= msgTime + TIMEOUT_10) {
            temp = temp | 1;
            userId = 1;
        } else {
            temp = temp | 0;
            userId = 0;
        }
        AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_OFFLINE_APP_10, String.valueOf(temp), 1.0);
        if (enableMonitorPerP2POffLine) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, MONITOR_POINT_PER_P2P_OFFLINE_APP_10, prefixUserId + "_" + userId, 1.0);
        }
        // Commits the delay in seconds as the counter value text, for example "45" when nowTime is
        // 1045 and msgTime is 1000. Messages inside the logout window get no delay record.
        if (!isDuringLogout) {
            AppMonitorWrapper.counterCommit(MONITOR_MODULE, "DelayTime", String.valueOf(nowTime - msgTime), 1.0);
        }
    }

    /**
     * Both stored times default to 0. With nothing stored the range is [0, 0], and any positive
     * msgTime falls outside it. The comparison assumes the stored times use the same unit as the
     * message times.
     */
    private boolean isMsgSendDuringLogout(long msgTime, String userId) {
        SharedPreferences preference = IMPrefsTools.getPreferences(SysUtil.sApp, "IMMsgStatistics");
        long logoutTime = preference.getLong(userId + "_LogoutTime", 0);
        long loginTime = preference.getLong(userId + "_LoginTime", 0);
        return msgTime >= logoutTime && msgTime <= loginTime;
    }

    /**
     * Overwrites any earlier logout time; apply writes asynchronously.
     */
    public void updateLogoutTime(long time, String userId) {
        SharedPreferences preference = IMPrefsTools.getPreferences(SysUtil.sApp, "IMMsgStatistics");
        preference.edit().putLong(userId + "_LogoutTime", time).apply();
    }

    public void updateLoginTime(long time, String userId) {
        SharedPreferences preference = IMPrefsTools.getPreferences(SysUtil.sApp, "IMMsgStatistics");
        long logoutTime = preference.getLong(userId + "_LogoutTime", 0);
        long loginTime = preference.getLong(userId + "_LoginTime", 0);
        // The login time moves only when no login has been recorded since the last logout.
        // Example: logout 100 and login 0 stores login 150. A later call with 200 sees 100 < 150
        // and keeps 150, so the window stays [100, 150] until the next logout. On first use both
        // values are 0, so the first call is stored.
        if (logoutTime >= loginTime) {
            preference.edit().putLong(userId + "_LoginTime", time).apply();
        }
    }
}

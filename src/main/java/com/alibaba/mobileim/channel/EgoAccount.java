/*
 * Holds the per-login values the server hands out (roaming open time, cloud key and token) on top
 * of what WXContextDefault keeps for the account id and app id.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.service.WXContextDefault;

/**
 * The signed-in account as the channel sees it: its full id (prefix + nick, e.g. "cntaobaoalice"),
 * the server clock, the time roaming was opened and the key and token of its cloud (roaming)
 * session, all given by the server at login.
 */
public class EgoAccount extends WXContextDefault {

    /** Seconds. */
    private volatile long mCloudOpenTime;
    /**
     * All three are volatile, so values set by the login thread are seen by request threads
     * without locking.
     */
    private volatile String mCloudUniqKey;
    private volatile String mCloudToken;

    public EgoAccount(String account, int appId) {
        super(account, appId);
    }

    /**
     * Returns the same value as the inherited getId.
     */
    public String getID() {
        return getId();
    }

    /** When roaming was opened for this account, in seconds (0 unknown). */
    public long getCloudOpenTime() {
        return mCloudOpenTime;
    }

    public void setCloudOpenTime(long cloudOpenTime) {
        mCloudOpenTime = cloudOpenTime;
    }

    public String getCloudUniqKey() {
        return mCloudUniqKey;
    }

    public String getCloudToken() {
        return mCloudToken;
    }

    public void setCloudSession(String uniqKey, String token) {
        mCloudUniqKey = uniqKey;
        mCloudToken = token;
    }
}

/*
 * Holds the session values of one signed-in account: the account id, the app id, the listener for
 * pushes, and a clock offset that turns local time into server time. setServerTime has to run once
 * a server time is known. Until then the offset is 0, so getServerTime returns the local time.
 */
package com.alibaba.mobileim.channel.service;

/**
 * The channel's view of one signed-in account: its id, the app id it signed in with, the server
 * clock and the listener that takes the channel's pushes.
 */
public class WXContextDefault {

    public int mAppId;
    public IChannelListener mChannelListener;

    private final String mAccount;
    /** Server time minus local time, in ms, from the last login. */
    private volatile long mServerTimeOffset;

    public WXContextDefault(String account, int appId) {
        mAccount = account;
        mAppId = appId;
    }

    /**
     * getId and getAccount return the same stored value.
     */
    public String getId() {
        return mAccount;
    }

    /** The full account id (with its prefix) the transport knows the session by. */
    public String getAccount() {
        return mAccount;
    }

    /** Server time in ms. */
    public long getServerTime() {
        return System.currentTimeMillis() + mServerTimeOffset;
    }

    public void setServerTime(long serverTimeMillis) {
        // Only the difference is kept, so later reads move with the local clock. If the server
        // said 1,005,000 while the local clock read 1,000,000, the offset is 5,000, and a read at
        // local 1,002,000 gives 1,007,000.
        mServerTimeOffset = serverTimeMillis - System.currentTimeMillis();
    }
}

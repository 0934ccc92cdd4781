/*
 * Callbacks for one account's login session, carrying raw transport values. Error and disconnect
 * codes arrive as int and byte, the disconnect timeout arrives as a string, and server data
 * arrives as a JSON string.
 */
package com.alibaba.mobileim.channel.event;

/**
 * Events of one account's login session, as the transport reports them: the login itself, its
 * failure, the server's addresses and session values, a forced disconnect (code -3: the same user
 * signed in elsewhere), relogin after a lost connection, and logout.
 */
public interface ILoginCallback {

    /** Server addresses and session values as JSON, before onLoginSuccess. */
    void onServerAddressNotify(String map);

    void onFail(int errorCode);

    void onLoginSuccess(String TBID, String UID);

    void onVersionNotify(String quiek, String slient);

    /**
     * code is a byte, so the -3 case is compared as a byte value.
     */
    void onForceDisconnect(byte code, String reason, String timeOutTime);

    /** The connection was lost and the transport is signing in again. */
    void onLogining();

    void onReLoginSuccess();

    void onLogout();

    void onOtherPlatformLoginStateChange(int type, int terminalType, int onLineState);

    void onEServiceStatusUpdate(byte webEngineServiceType);
}

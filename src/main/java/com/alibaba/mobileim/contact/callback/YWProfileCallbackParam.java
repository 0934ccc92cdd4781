/*
 * Carries the user id and appkey for a profile callback, plus which kind of chat it came from.
 */
package com.alibaba.mobileim.contact.callback;

public class YWProfileCallbackParam {
    public String userid;
    public String appkey;
    /**
     * Stays P2pChat unless the three-argument constructor passes another type.
     */
    public ProfileType profileType = ProfileType.P2pChat;

    public enum ProfileType {
        P2pChat,
        TribeChat
    }

    public YWProfileCallbackParam(String userid, String appkey) {
        this.userid = userid;
        this.appkey = appkey;
    }

    public YWProfileCallbackParam(String userid, String appkey, ProfileType profileType) {
        this.userid = userid;
        this.appkey = appkey;
        this.profileType = profileType;
    }
}

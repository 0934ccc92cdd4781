/*
 * Holds a user's profile fields, identified by userId and appkey; those two fields are set only by
 * the constructor.
 */
package com.alibaba.mobileim.channel.cloud.contact;

/**
 * Profile of a user of an app: nick, avatar and contact details.
 */
public class YWProfileInfo {
    public String userId;
    public String appkey;
    public String nick;
    public String icon;
    public String email;
    public String mobile;
    public String extra;

    public YWProfileInfo(String userId, String appkey) {
        this.userId = userId;
        this.appkey = appkey;
    }

    /**
     * Takes the profile values of another info of the same user.
     */
    public void updateValue(YWProfileInfo info) {
        // All five fields are copied as they are, including nulls, so a null in the source clears
        // the value here.
        nick = info.nick;
        icon = info.icon;
        email = info.email;
        mobile = info.mobile;
        extra = info.extra;
    }
}

/*
 * Maps the two B2B site app keys to their fixed app ids, and returns 0 for any other key.
 */
package com.alibaba.mobileim.channel.constant;

/**
 * The B2B sites have fixed app ids; every other app key gets its id from the server.
 */
public class B2BConstant {

    public static final int APPID_ALICHN = 3;
    public static final int APPID_ALIINT = 4;

    /** 0 when the app key is not a B2B site. */
    public static int getAppId(String appKey) {
        // The match is exact and case-sensitive; a null appKey gives 0 because equals is called on
        // the literal.
        if ("cnalichn".equals(appKey)) {
            return APPID_ALICHN;
        }
        if ("enaliint".equals(appKey)) {
            return APPID_ALIINT;
        }
        return 0;
    }
}

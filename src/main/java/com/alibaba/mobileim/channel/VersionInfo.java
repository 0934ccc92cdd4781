/*
 * Holds the SDK's version name and numeric version code as constants.
 */
package com.alibaba.mobileim.channel;

/**
 * SDK版本相关信息
 */
public class VersionInfo {

    public static final String VERSION_NAME = "4.4.4";
    public static final long   VEERSION_CODE = 4440L;
}

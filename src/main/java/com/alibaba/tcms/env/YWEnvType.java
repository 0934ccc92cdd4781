/*
 * Each environment chosen by the SDK user carries the position of its TcmsEnvType, so PRE carries
 * 2.
 */
package com.alibaba.tcms.env;

/**
 * Environment chosen by the SDK user; getValue is the ordinal of the matching TcmsEnvType.
 */
public enum YWEnvType {
    ONLINE(0), DAILY(1), PRE(2), TEST(3), SANDBOX(4);

    private final int value;

    YWEnvType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

/*
 * Push environments, with a lookup from a stored int back to the constant by its position.
 */
package com.alibaba.tcms.env;

/**
 * Push environments. EnvManager stores the ordinal, so the order must stay as it is.
 */
public enum TcmsEnvType {
    ONLINE, DAILY, PRE, TEST, SANDBOX;

    /**
     * Looks a type up by ordinal; a value naming no constant throws IllegalArgumentException.
     */
    public static TcmsEnvType valueOf(int value) {
        TcmsEnvType[] types = values();
        // The range check gives a clear error instead of an array index failure: 4 gives SANDBOX,
        // while 5 or -1 throws.
        if (value < 0 || value >= types.length) {
            throw new IllegalArgumentException("No TcmsEnvType for " + value);
        }
        return types[value];
    }
}

/*
 * Network kinds, each paired with the lowercase text that is recorded for it, such as G3 with
 * "3g".
 */
package com.alibaba.tcms.network;

/**
 * Kind of network the device is on; getType is the text written into tracking records.
 */
public enum CommuType {
    NONE("none"), WIFI("wifi"), G2("2g"), G3("3g"), G4("4g"), MOBILE("mobile");

    private final String type;

    CommuType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}

/*
 * Three fixed environments, in ordinal order ONLINE, PREPARE, TEST.
 */
package com.milavan.wireless.components.init;

/**
 * The server environment the host app runs against.
 */
public enum Stage {
    ONLINE, PREPARE, TEST
}

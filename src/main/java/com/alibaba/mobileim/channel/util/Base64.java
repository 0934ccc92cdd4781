/*
 * Passes decoding straight to the platform codec; flags and errors are those of
 * android.util.Base64.
 */
package com.alibaba.mobileim.channel.util;

/**
 * The channel's Base64, the same codec as android.util.Base64 (same flags).
 */
public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}

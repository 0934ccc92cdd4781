/*
 * Round-trips a string through UTF-8 bytes and Base64.
 */
package com.alibaba.wxlib.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Long (prefixed) user ids travel Base64-encoded (UTF-8, no line breaks) in cloud requests and
 * offline messages.
 */
public class Base64Util {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String fetchEcodeLongUserId(String longUserId) {
        // NO_WRAP keeps the result on one line, which decoding with DEFAULT also accepts. A null
        // id throws NullPointerException.
        return Base64.encodeToString(longUserId.getBytes(UTF8), Base64.NO_WRAP);
    }

    public static String fetchDecodeLongUserId(String encoded) {
        // Malformed input makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(encoded, Base64.DEFAULT), UTF8);
    }
}

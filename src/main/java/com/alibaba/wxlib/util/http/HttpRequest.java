/*
 * Builds a browser-style User-Agent once, at class load, from the Android release and the device
 * model.
 */
package com.alibaba.wxlib.util.http;

import android.os.Build;

public class HttpRequest {

    /** User-Agent of the SDK's HTTP connections (CreateHttpOrHtppsUtil). */
    public static String sUserAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; "
            + Build.MODEL + ") IMSDK";
}

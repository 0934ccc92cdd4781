// Stand-in for the JNI entry of the native push/transport library (absent). The only call made is
// the switch of the library's debug output; the stand-in has no native output, so it keeps the value.
package com.alibaba.wxlib.jnilib;

public class CallJNI {

    private static volatile int sDebug;

    /** 1 turns the native library's debug output on, 0 off. */
    public static void java_setDebug(int debug) {
        sDebug = debug;
    }
}

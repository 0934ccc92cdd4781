/*
 * Holds the constant app ids and the server action result codes with their display texts.
 * SERVER_ACTION_CODE.valueOf(int) maps a received code back to its constant. Its fields are public
 * and final, so callers read code and info directly.
 */
package com.alibaba.mobileim.channel.constant;

public class WXConstant {

    /** App ids the channel knows: 1 the main app, 2 the wangwang app, OpenIM for SDK apps. */
    public static class APPID {
        public static final int APPID_OPENIM = 8;
    }

    /** Result codes of server actions, with the text shown or reported for them. */
    public enum SERVER_ACTION_CODE {
        SUCCESS(0, "成功"),
        NET_FAIL(-10, "网络不可用"),
        UNKNOWN(-100, "未知错误");

        public final int code;
        public final String info;

        SERVER_ACTION_CODE(int code, String info) {
            this.code = code;
            this.info = info;
        }

        /** UNKNOWN for a code that is not listed. */
        public static SERVER_ACTION_CODE valueOf(int code) {
            // valueOf(-10) gives NET_FAIL, and valueOf(5) falls through to UNKNOWN, which also
            // carries -100 itself.
            for (SERVER_ACTION_CODE c : values()) {
                if (c.code == code) {
                    return c;
                }
            }
            return UNKNOWN;
        }
    }
}

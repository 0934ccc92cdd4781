/*
 * Holder for HybridMessage, a Serializable set of public fields: sender name, time, content and an
 * unread count.
 */
package com.milavan.wireless.wangxin.rn;

import java.io.Serializable;

/**
 * Messages as the hybrid pages show them.
 */
public class WXMessageModel {

    public static class HybridMessage implements Serializable {
        public String senderName;
        /** Milliseconds. */
        public long time;
        public String content;
        /** Unread messages of all conversations, when asked for with the latest message. */
        public int unreadMessageCount;
    }
}

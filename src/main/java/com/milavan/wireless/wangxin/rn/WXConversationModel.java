/*
 * Plain holder; HybridConversation has only public fields and is Serializable, so a row can travel
 * in an Intent or Bundle.
 */
package com.milavan.wireless.wangxin.rn;

import java.io.Serializable;

/**
 * Conversation rows as the hybrid pages show them.
 */
public class WXConversationModel {

    public static class HybridConversation implements Serializable {
        public String conversationId;
        /**
         * An int code whose values are not defined here.
         */
        public int conversationType;
        public String name;
        public String userId;
        /** Text of the latest message. */
        public String desc;
        /** Formatted time of the latest message, and the same in milliseconds. */
        public String time;
        public long timeValue;
        public int unreadCount;
        public String iconUrl;
        public String displayName;
    }
}

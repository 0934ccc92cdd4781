/*
 * Groups the enum types used by the channel for environment, network, online state, tribe
 * operations, message collections, plugin notices and tribe message subtypes. The first four are
 * plain enums without codes. The last three carry explicit int codes that differ from their
 * ordinals. No reverse lookup from a code to a constant is defined here.
 */
package com.alibaba.mobileim.channel.constant;

public class WXType {

    /** Server environment the SDK talks to. */
    public enum WXEnvType {
        online, pre, daily, test, sandbox
    }

    /** Network the IM connection runs over; commu_null when there is none. */
    public enum WXCommuType {
        commu_null, commu_wifi, commu_mobile
    }

    public enum WXOnlineState {
        online, offline
    }

    /** Operations on a tribe (group) delivered to TribeOperationListener. */
    public enum WXTribeOperation {
        invite, join, quit, kick, update, dismiss
    }

    /** Collections (biz ids) messages are stored under on the server. */
    public enum MsgCollectionType {
        Biz_PAMSG_P2P(1);

        /**
         * Compare against getValue(), not ordinal(): Biz_PAMSG_P2P has ordinal 0 but value 1.
         */
        private final int value;

        MsgCollectionType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Kinds of plugin notices handed to IChannelListener.onPushPlugins. */
    public enum WXPluginMsgType {
        plugin_msg(1), operation_off_msg(2), system_msg(3);

        /**
         * The codes are shifted from the ordinals by one: operation_off_msg has ordinal 1 and
         * value 2.
         */
        private final int value;

        WXPluginMsgType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Subtypes of tribe system messages. */
    public enum WXTribeMsgType {
        /** a member changed the nick shown in the tribe; not listed as a chat message */
        updateMemberNick(31);

        /**
         * updateMemberNick has ordinal 0 but value 31.
         */
        private final int value;

        WXTribeMsgType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}

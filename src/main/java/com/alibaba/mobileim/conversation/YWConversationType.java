/*
 * Maps each conversation kind to the integer stored for it and back. Values must stay unique and
 * stable, since valueOf(int) returns the first constant whose value matches.
 */
package com.alibaba.mobileim.conversation;

/**
 * Kind of a conversation. getValue() is what the conversation table stores in its "type" column;
 * 0 (or NULL) is left for "no type", so the values start at 1.
 */
public enum YWConversationType {
    P2P(1),
    Tribe(2),
    SHOP(3),
    Custom(4),
    HJTribe(5),
    CustomViewConversation(6),
    unknow(-1);

    private final int value;

    YWConversationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Stored value to type; a value no type has gives unknow.
     */
    public static YWConversationType valueOf(int value) {
        // Linear scan over the constants; 0, 7 or any other unassigned value gives unknow, as does
        // -1 itself.
        for (YWConversationType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return unknow;
    }
}

package com.alibaba.mobileim.lib.model.message;

import com.alibaba.mobileim.conversation.YWMessage;

/**
 * A system notice shown in a conversation (tribe notices, friend requests).
 */
public interface YWSystemMessage extends YWMessage {

    /** The tribe the notice is about. */
    String getTribeInfo();
}

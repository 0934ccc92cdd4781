/*
 * Read and write contract of a message as conversations and the UI see it, on top of the channel's
 * IMsg. It bundles the author and conversation ids, a millisecond send time, the body, the send
 * state, the local-only and storage flags, and the read counts of @ messages. Everything an
 * implementation holds must be Serializable too, since the whole object is serialized.
 */
package com.alibaba.mobileim.conversation;

import com.alibaba.mobileim.channel.message.IMsg;

import java.io.Serializable;

import unnamed.DegradeInfo;

/**
 * A chat message as the conversations and the UI use it. Serializable, since lists of new
 * messages travel in broadcast intents.
 */
public interface YWMessage extends IMsg, Serializable {

    String getConversationId();

    /** Author id without its site prefix. */
    String getAuthorUserId();

    String getAuthorUserName();

    /** Send time in milliseconds. */
    long getTimeInMillisecond();

    YWMessageBody getMessageBody();

    void setContent(String content);

    /** How to show the message where its type is not supported; null when there is no text for it. */
    DegradeInfo getDegradeInfo();

    /** Whether a transient custom message is still to be stored. */
    boolean getNeedSave();

    /**
     * Its ordinal is what the message table stores.
     */
    YWMessageType.SendState getHasSend();

    /** A local message is only shown and stored here, never sent. */
    boolean getIsLocal();

    void setIsLocal(boolean isLocal);

    void setMsgReadStatus(int msgReadStatus);

    /** For an @ message: how many of the members it names have read it. */
    int getReadCount();

    /** For an @ message: how many of the members it names have not read it yet. */
    int getUnreadCount();
}

/*
 * Contract the hybrid pages call into: a broadcast receiver for new messages, a callback-based
 * conversation query, direct reads of the newest message, conversation read and delete by id, and
 * converters that turn serialized IM messages into HybridMessage objects.
 */
package com.milavan.wireless.wangxin.rn;

import android.content.BroadcastReceiver;

import java.io.Serializable;
import java.util.List;

/**
 * What the host's hybrid (RN) pages use of the IM module: new-message broadcasts, the conversation
 * list, the latest message, and read/delete of conversations.
 */
public interface HybridWangXinApi {

    /**
     * Answers getConversationList, either with the list of rows or with onConversationNoData.
     */
    interface IConversationCallback {
        void onConversationListReady(List<WXConversationModel.HybridConversation> conversations);

        void onConversationNoData();
    }

    /** The receiver gets the MESSAGE_NEW broadcasts, with the messages under "NewMessage". */
    void registerWXListener(BroadcastReceiver receiver);

    void unRegisterWXListener();

    void getConversationList(IConversationCallback callback);

    WXMessageModel.HybridMessage getRecentMessage();

    void markConversationAsRead(String conversationId);

    void deleteConversation(String conversationId);

    /** data is a List of YWMessage, as in the "NewMessage" extra. */
    List<WXMessageModel.HybridMessage> getHybridMessages(Serializable data);

    /** data is a YWMessage. */
    WXMessageModel.HybridMessage getHybridMessage(Serializable data);
}

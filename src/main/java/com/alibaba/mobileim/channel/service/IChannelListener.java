/*
 * The callback contract a channel uses to hand pushed data to one account's handler. Every method
 * carries an inTime flag, and all except onPushSyncContactMsg carry a request id. onContactNotify
 * receives its operation as a byte, together with the peer's id and name.
 */
package com.alibaba.mobileim.channel.service;

import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;
import com.alibaba.mobileim.channel.message.MessageItem;

import java.util.List;
import java.util.Map;

/**
 * Receives what the channel pushes for one account: messages by sender id, public account messages,
 * plugin notices, contact sync and contact operations. Each returns true when it took the push.
 */
public interface IChannelListener {

    boolean onPushMessages(Map<String, List<MessageItem>> msgs, int bizId, String reqId, boolean inTime);

    boolean onPushPublicMessages(Map<String, List<MessageItem>> msgs, String reqId, boolean inTime);

    boolean onPushPlugins(List<NotifyPlugin> plugins, int type, String reqId, boolean inTime);

    boolean onPushSyncContactMsg(String userId, MessageItem msg, boolean inTime);

    boolean onContactNotify(byte optype, String peerId, String peerName, String msg, String reqId, boolean inTime);
}

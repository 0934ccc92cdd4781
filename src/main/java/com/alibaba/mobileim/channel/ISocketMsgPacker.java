/*
 * Contract for turning a message into wire bytes for a target id, plus its per-type client data
 * string.
 */
package com.alibaba.mobileim.channel;

import com.alibaba.mobileim.channel.message.IMsg;

/**
 * Packs a P2P message into the bytes sent to the server, and builds the client data JSON that
 * rides along with it.
 */
public interface ISocketMsgPacker {

    byte[] packMessage(IMsg message, String targetId);

    String getClientData(IMsg msg, int type);
}

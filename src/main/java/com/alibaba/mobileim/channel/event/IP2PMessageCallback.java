package com.alibaba.mobileim.channel.event;

/**
 * Listener kind for incoming P2P messages of one account's channel (ChannelCallbacks keeps a set of each kind).
 */
public interface IP2PMessageCallback {
}

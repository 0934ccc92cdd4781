package com.alibaba.mobileim.channel.event;

/**
 * Listener kind for public account messages of one account's channel (ChannelCallbacks keeps a set of each kind).
 */
public interface IPublicMessageCallback {
}

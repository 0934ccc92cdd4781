package com.alibaba.mobileim.channel.event;

/**
 * Listener kind for read marks of sent messages of one account's channel (ChannelCallbacks keeps a set of each kind).
 */
public interface IMessgaeReadedCallback {
}

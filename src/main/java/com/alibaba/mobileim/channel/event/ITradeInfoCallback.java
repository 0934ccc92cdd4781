package com.alibaba.mobileim.channel.event;

/**
 * Listener kind for trade notices of one account's channel (ChannelCallbacks keeps a set of each kind).
 */
public interface ITradeInfoCallback {
}

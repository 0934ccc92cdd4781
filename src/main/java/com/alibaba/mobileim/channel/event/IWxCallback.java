package com.alibaba.mobileim.channel.event;

/**
 * The channel's name for the callback of com.alibaba.wxlib.util: the same three methods.
 */
public interface IWxCallback extends com.alibaba.wxlib.util.IWxCallback {
}

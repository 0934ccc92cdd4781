/*
 * Adds whether a message arrived offline and which offline batch it belongs to.
 */
package com.alibaba.mobileim.channel.message;

/**
 * A message that may have come with the offline messages; the flag is the time (ms) the batch
 * was written.
 */
public interface IOfflineMsg extends IMsg {

	boolean isOffline();

	long getOfflineMsgFlag();
}

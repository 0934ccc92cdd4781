/*
 * Adds the voice message's play time and file size to the common message contract.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Voice message: the content is the audio url, the play time is in seconds.
 */
public interface IAudioMsg extends IMsg {

	int getPlayTime();

	int getFileSize();
}

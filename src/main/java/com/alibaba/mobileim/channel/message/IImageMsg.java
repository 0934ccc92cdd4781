/*
 * Adds image preview url, file size, width and height to the message contract.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Image message: the content is the image url, the preview url its thumbnail.
 */
public interface IImageMsg extends IMsg {

	String getImagePreUrl();

	int getFileSize();

	int getWidth();

	int getHeight();
}

/*
 * Adds the video fields to the common message contract; getSize is the video's size, declared
 * apart from the image and audio getFileSize.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Short video message: resource is the video url, pic its cover picture (picW x picH), size the
 * file size in bytes, duration in seconds, degrade_text the text shown where video is not
 * supported.
 */
public interface IVideoMsg extends IMsg {

	String getPic();

	int getSize();

	String getResource();

	int getPicW();

	int getPicH();

	int getDuration();

	String getService();

	String getDegrade_text();
}

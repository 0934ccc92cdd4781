/*
 * Extends the image contract with the md5 that names the image content.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Image whose content arrives separately from the messages that show it; they name it by md5.
 */
public interface IImageContentMsg extends IImageMsg {

	String getMd5();
}

/*
 * Adds the place's coordinates to the common message contract.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Location message: the content is the place's label.
 */
public interface IGeoMsg extends IMsg {

	double getLatitude();

	double getLongitude();
}

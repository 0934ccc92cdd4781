/*
 * Adds the changer, notice type and tribe info carried by tribe system notices.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Tribe (group) system notice: who changed what in the tribe.
 */
public interface ITribeSysMsg extends IMsg {

	String getChangerId();

	int getTribeSysMsgType();

	String getTribeInfo();
}

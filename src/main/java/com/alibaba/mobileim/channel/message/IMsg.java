/*
 * Read view of a chat message, shared by every message kind; the audio, image, location, video,
 * file, tribe and offline interfaces extend it with their own fields.
 */
package com.alibaba.mobileim.channel.message;

import com.alibaba.mobileim.channel.YWEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A chat message as the channel layer sees it, whether built locally or received. Times are in
 * seconds; getMsgExInfo never returns null.
 */
public interface IMsg {

	long getMsgId();

	/** Id of the server message this one came from; several messages may share it. */
	long getRealMsgId();

	int getSubType();

	String getContent();

	byte[] getBlob();

	long getTime();

	String getAuthorId();

	String getAuthorName();

	String getFrom();

	Map<String, String> getMsgExInfo();

	YWEnum.MessageShowType getShowType();

	/**
	 * One of only two setters on this interface; the rest of the message is read-only through
	 * IMsg.
	 */
	void setShowType(YWEnum.MessageShowType showType);

	int getMsgReadStatus();

	int getSecurity();

	List<String> getSecurityTips();

	/** 0 no @, 1 @ some members (getAtMemberList), 2 @ everyone. */
	int getAtFlag();

	List<HashMap<String, String>> getAtMemberList();

	int getDirection();

	boolean isAtMsgAck();

	boolean isAtMsgHasRead();

	void setAtMsgHasRead(boolean hasRead);

	String getAtMsgAckUid();

	String getAtMsgAckUUid();

	int getCustomMsgSubType();
}

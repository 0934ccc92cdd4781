/*
 * Holds every field any message kind can need, so one object can be handed out as an image, audio,
 * location, video, file-transfer, tribe-notice or offline message through the matching interface.
 * It is a plain mutable holder: each setter stores its argument as given and derives no other
 * field. There are two exceptions: setMsgExInfo swaps null for an empty map, and setExtraStr3
 * writes the same field as setFileMeta. Kind-specific fields that a message does not use stay at
 * their defaults of 0, false or null.
 */
package com.alibaba.mobileim.channel.message;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.helper.WXMsgSendHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The message the channel layer builds from the wire (MsgConverter, offline messages, cloud
 * sync) and sends (file transfer). One class serves every sub type, so it carries the fields of
 * each: image, audio, location, video, file transfer, tribe notice. Times are in seconds except
 * msgSendTimeMillis.
 */
public class MessageItem implements IMsg, IMsgSetter, IImageContentMsg, IAudioMsg, IGeoMsg, IVideoMsg,
		IFileTransferMsg, ITribeSysMsg, IOfflineMsg, WXMsgSendHandler.ISendImageMsg {

	/**
	 * Local id of this message; the no-argument constructor leaves it 0 until setMsgId.
	 */
	private long msgId;
	/**
	 * Kept apart from msgId; nothing here links or compares the two ids.
	 */
	private long realMsgId;
	/**
	 * Stored as given; nothing checks it against which kind-specific fields are filled.
	 */
	private int subType;
	private String content;
	private byte[] blob;
	/**
	 * Seconds, while msgSendTimeMillis holds milliseconds; the two are set independently and not
	 * kept in step.
	 */
	private long time;
	private long msgSendTimeMillis;
	private String authorId;
	private String authorName;
	/**
	 * Recipient id; exposed only on this class, not through IMsg.
	 */
	private String msgToId;
	private String from;
	/**
	 * Starts as an empty HashMap, and setMsgExInfo never stores null; this is how getMsgExInfo
	 * keeps its never-null promise.
	 */
	private Map<String, String> msgExInfo = new HashMap<String, String>();
	/**
	 * DEFAULT until setShowType is called; setShowType itself accepts null.
	 */
	private YWEnum.MessageShowType showType = YWEnum.MessageShowType.DEFAULT;
	/**
	 * Null until set through the send-image interface.
	 */
	private YWEnum.SendImageResolutionType sendImageResolutionType;
	/**
	 * Read state as an int; no values are defined or checked here.
	 */
	private int msgReadStatus;
	private int security;
	/**
	 * Starts as an empty list, but setSecurityTips stores whatever it is given, null included.
	 */
	private List<String> securityTips = new ArrayList<String>();
	/**
	 * The setter accepts any int; no check keeps it within the values IMsg documents.
	 */
	private int atFlag;
	/**
	 * Null by default; nothing here ties it to atFlag, so a caller must set both.
	 */
	private List<HashMap<String, String>> atMemberList;
	private int direction;
	private boolean atMsgAck;
	private boolean atMsgHasRead;
	private String atMsgAckUid;
	private String atMsgAckUUid;
	/**
	 * readCount and unreadCount are exposed only on this class, not through IMsg.
	 */
	private int readCount;
	private int unreadCount;
	/**
	 * Stored as given; nothing here checks it against subType.
	 */
	private int customMsgSubType;
	/**
	 * Returned by getImagePreUrl; the setter is named setPreviewUrl.
	 */
	private String previewUrl;
	/**
	 * One field answers getFileSize for both the image and audio interfaces.
	 */
	private int fileSize;
	private int width;
	private int height;
	private String md5;
	private int playTime;
	/**
	 * latitude and longitude start at 0.0, which reads the same as a real point at those
	 * coordinates; nothing marks them as unset.
	 */
	private double latitude;
	private double longitude;
	private String pic;
	/**
	 * Video size, kept apart from fileSize so that getSize and getFileSize can differ.
	 */
	private int size;
	private String resource;
	private int picW;
	private int picH;
	private int duration;
	private String service;
	/**
	 * Field and accessor keep the underscore form that IVideoMsg declares.
	 */
	private String degrade_text;
	/**
	 * Written by both setFileMeta and setExtraStr3; whichever runs last wins.
	 */
	private String fileMeta;
	private String changerId;
	private int tribeSysMsgType;
	private String tribeInfo;
	/**
	 * Set through setIsOffline; false until then.
	 */
	private boolean isOffline;
	/**
	 * Zero until set; nothing here derives it from isOffline.
	 */
	private long offlineMsgFlag;

	public MessageItem() {
	}

	/**
	 * Only msgId is set; every other field keeps its default.
	 */
	public MessageItem(long msgId) {
		this.msgId = msgId;
	}

	@Override
	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	@Override
	public long getRealMsgId() {
		return realMsgId;
	}

	public void setRealMsgId(long realMsgId) {
		this.realMsgId = realMsgId;
	}

	@Override
	public int getSubType() {
		return subType;
	}

	/**
	 * Also serves IMsgSetter, so a packer holding only that interface can change the sub type.
	 */
	@Override
	public void setSubType(int subType) {
		this.subType = subType;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public byte[] getBlob() {
		return blob;
	}

	public void setBlob(byte[] blob) {
		this.blob = blob;
	}

	@Override
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getMsgSendTimeMillis() {
		return msgSendTimeMillis;
	}

	public void setMsgSendTimeMillis(long msgSendTimeMillis) {
		this.msgSendTimeMillis = msgSendTimeMillis;
	}

	@Override
	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	@Override
	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getMsgToId() {
		return msgToId;
	}

	public void setMsgToId(String msgToId) {
		this.msgToId = msgToId;
	}

	@Override
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	@Override
	public Map<String, String> getMsgExInfo() {
		return msgExInfo;
	}

	/** Replaces the extra info; null leaves an empty map. */
	public void setMsgExInfo(Map<String, String> msgExInfo) {
		// A non-null map is kept by reference, not copied, so later changes to it show through
		// getMsgExInfo.
		this.msgExInfo = msgExInfo != null ? msgExInfo : new HashMap<String, String>();
	}

	@Override
	public YWEnum.MessageShowType getShowType() {
		return showType;
	}

	@Override
	public void setShowType(YWEnum.MessageShowType showType) {
		this.showType = showType;
	}

	@Override
	public YWEnum.SendImageResolutionType getSendImageResolutionType() {
		return sendImageResolutionType;
	}

	@Override
	public void setSendImageResolutionType(YWEnum.SendImageResolutionType type) {
		this.sendImageResolutionType = type;
	}

	@Override
	public int getMsgReadStatus() {
		return msgReadStatus;
	}

	public void setMsgReadStatus(int msgReadStatus) {
		this.msgReadStatus = msgReadStatus;
	}

	@Override
	public int getSecurity() {
		return security;
	}

	public void setSecurity(int security) {
		this.security = security;
	}

	@Override
	public List<String> getSecurityTips() {
		return securityTips;
	}

	public void setSecurityTips(List<String> securityTips) {
		this.securityTips = securityTips;
	}

	@Override
	public int getAtFlag() {
		return atFlag;
	}

	public void setAtFlag(int atFlag) {
		this.atFlag = atFlag;
	}

	@Override
	public List<HashMap<String, String>> getAtMemberList() {
		return atMemberList;
	}

	public void setAtMemberList(List<HashMap<String, String>> atMemberList) {
		this.atMemberList = atMemberList;
	}

	@Override
	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	@Override
	public boolean isAtMsgAck() {
		return atMsgAck;
	}

	/**
	 * The setter name carries an Is prefix that the getter isAtMsgAck lacks.
	 */
	public void setIsAtMsgAck(boolean atMsgAck) {
		this.atMsgAck = atMsgAck;
	}

	@Override
	public boolean isAtMsgHasRead() {
		return atMsgHasRead;
	}

	/**
	 * Declared on IMsg, so the read state of an @ message can be updated through that interface.
	 */
	@Override
	public void setAtMsgHasRead(boolean atMsgHasRead) {
		this.atMsgHasRead = atMsgHasRead;
	}

	@Override
	public String getAtMsgAckUid() {
		return atMsgAckUid;
	}

	public void setAtMsgAckUid(String atMsgAckUid) {
		this.atMsgAckUid = atMsgAckUid;
	}

	@Override
	public String getAtMsgAckUUid() {
		return atMsgAckUUid;
	}

	public void setAtMsgAckUUid(String atMsgAckUUid) {
		this.atMsgAckUUid = atMsgAckUUid;
	}

	public int getReadCount() {
		return readCount;
	}

	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	@Override
	public int getCustomMsgSubType() {
		return customMsgSubType;
	}

	public void setCustomMsgSubType(int customMsgSubType) {
		this.customMsgSubType = customMsgSubType;
	}

	@Override
	public String getImagePreUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	@Override
	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	@Override
	public int getPlayTime() {
		return playTime;
	}

	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	@Override
	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	@Override
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@Override
	public int getPicW() {
		return picW;
	}

	public void setPicW(int picW) {
		this.picW = picW;
	}

	@Override
	public int getPicH() {
		return picH;
	}

	public void setPicH(int picH) {
		this.picH = picH;
	}

	@Override
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	@Override
	public String getDegrade_text() {
		return degrade_text;
	}

	public void setDegrade_text(String degrade_text) {
		this.degrade_text = degrade_text;
	}

	@Override
	public String getFileMeta() {
		return fileMeta;
	}

	public void setFileMeta(String fileMeta) {
		this.fileMeta = fileMeta;
	}

	/** The third extra string of a message holds the file transfer meta. */
	@Override
	public void setExtraStr3(String extraStr3) {
		this.fileMeta = extraStr3;
	}

	@Override
	public String getChangerId() {
		return changerId;
	}

	public void setChangerId(String changerId) {
		this.changerId = changerId;
	}

	@Override
	public int getTribeSysMsgType() {
		return tribeSysMsgType;
	}

	public void setTribeSysMsgType(int tribeSysMsgType) {
		this.tribeSysMsgType = tribeSysMsgType;
	}

	@Override
	public String getTribeInfo() {
		return tribeInfo;
	}

	public void setTribeInfo(String tribeInfo) {
		this.tribeInfo = tribeInfo;
	}

	@Override
	public boolean isOffline() {
		return isOffline;
	}

	public void setIsOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	@Override
	public long getOfflineMsgFlag() {
		return offlineMsgFlag;
	}

	public void setOfflineMsgFlag(long offlineMsgFlag) {
		this.offlineMsgFlag = offlineMsgFlag;
	}
}

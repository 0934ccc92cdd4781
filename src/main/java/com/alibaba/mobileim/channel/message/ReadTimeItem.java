/*
 * A plain holder that pairs a contact id with a last-message time. It has no logic and no checks,
 * so the id stays null and the time 0 until they are set.
 */
package com.alibaba.mobileim.channel.message;

/**
 * Read time of one conversation as the server keeps it: the time (seconds) of the last message
 * there.
 */
public class ReadTimeItem {

	private String contactId;
	private long lastMsgTime;

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public long getLastMsgTime() {
		return lastMsgTime;
	}

	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}
}

/*
 * Converts a system notice's JSON by reusing the subscription conversion, so both kinds yield
 * NotifyPlugin objects filled the same way.
 */
package com.alibaba.mobileim.channel.itf.subscribemsg;

import com.alibaba.mobileim.channel.itf.mimsc.NotifyPlugin;

/**
 * System notices sent by the notice system (offline msgType 24); shown like subscriptions.
 */
public class NotifyMsg {

	/** The notice: "title" of the JSON and the whole JSON as content; never null. */
	public static NotifyPlugin toSystemNotifyPlugin(String json) {
		return SubscribeMsg.toNotifyPlugin(json);
	}
}

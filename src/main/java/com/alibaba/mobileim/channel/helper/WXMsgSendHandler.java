package com.alibaba.mobileim.channel.helper;

import com.alibaba.mobileim.channel.YWEnum;

/**
 * Sending of chat messages. Holds the view of an image message that the send path and the
 * image/show-type processers rework.
 */
public class WXMsgSendHandler {

	/**
	 * An image message on its way out or in: its content (url), show type and the resolution
	 * the sender picked.
	 */
	public interface ISendImageMsg {

		int getSubType();

		String getContent();

		void setContent(String content);

		YWEnum.MessageShowType getShowType();

		void setShowType(YWEnum.MessageShowType showType);

		YWEnum.SendImageResolutionType getSendImageResolutionType();

		void setSendImageResolutionType(YWEnum.SendImageResolutionType type);
	}
}

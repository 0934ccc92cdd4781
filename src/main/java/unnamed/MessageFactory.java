/*
 * Static builders for new YWMessage objects. Each one creates a Message, gives it a fresh id from
 * WXUtil.getUUID and sets a sub-type: 0 for text, -1 for local, 1 for image, 2 for audio and 66
 * for merged. The image builder splits its work so that buildImageMessage sets the shared fields
 * and createImageMessage adds the resolution type.
 */
package unnamed;

import android.graphics.Rect;

import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.util.WXUtil;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.conversation.YWMessageBody;
import com.alibaba.mobileim.lib.model.message.Message;

public class MessageFactory {

	/**
	 * Protected, so only subclasses or same-package code can instantiate it; every builder is
	 * static.
	 */
	protected MessageFactory() {
	}


	public static YWMessage createTextMessage(final String content) {
		Message message = new Message();
		message.setMsgId(WXUtil.getUUID());
		message.setSubType(0);
		message.setContent(content);

		return message;
	}

	/**
	 * Same as createTextMessage, except that the sub-type is -1 and the sender is set to "local".
	 */
	public static YWMessage createLocalMessage(final String content) {
		Message message = new Message();
		message.setMsgId(WXUtil.getUUID());
		message.setSubType(-1);
		message.setContent(content);
		message.setFrom("local");

		return message;
	}

	public static YWMessage createImageMessage(final String originUrl,
											   String thumbUrl,
											   final int width,
											   final int height,
											   final int size,
											   final String path,
											   final YWEnum.SendImageResolutionType resolutionType) {
		Message im = buildImageMessage(originUrl, thumbUrl, width, height, size, path);
		im.setSendImageResolutionType(resolutionType);
		return im;
	}

	private static Message buildImageMessage(final String originUrl,
											 String thumbUrl,
											 final int width,
											 final int height,
											 final int size,
											 final String path) {
		Message im = new Message();
		im.setMsgId(WXUtil.getUUID());
		im.setWidth(width);
		im.setHeight(height);
		// Stores the original size as a Rect from (0,0); for example, width 800 and height 600
		// give Rect(0,0,800,600).
		im.setOriImageSize(new Rect(0,0, width,height));
		im.setFileSize(size);
		// The path argument is stored as the MIME type. The content holds originUrl and the
		// preview URL holds thumbUrl.
		im.setMimeType(path);
		im.setSubType(1);
		im.setContent(originUrl);
		im.setPreviewUrl(thumbUrl);
		return im;
	}

	public static YWMessage createAudioMessage(final String path, final int time,
											   final int size, final String format) {
		Message message = new Message();
		message.setMsgId(WXUtil.getUUID());
		message.setSubType(2);
		// For audio, the content holds the path, the MIME type holds the format and the play time
		// holds time.
		message.setContent(path);
		message.setFileSize(size);
		message.setMimeType(format);
		message.setPlayTime(time);

		return message;
	}

	public static YWMessage createMergedMessage(final YWMessageBody body){
		Message message = new Message();
		message.setMsgId(WXUtil.getUUID());
		message.setSubType(66);
		// A merged-forward body goes into the internal body slot and any other body into the
		// regular message body; the sub-type is 66 either way.
		if (body.isMergedForwardMsg()) {
			message.setInternalMessageBody(body);
		} else {
			message.setMessageBody(body);
		}
		return message;
	}
}

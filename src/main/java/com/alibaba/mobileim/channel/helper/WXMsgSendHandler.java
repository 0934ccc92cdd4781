/*
 * Sends a P2P message, uploading its local media file first when it has one. sendP2PChunkMessage
 * either hands the message straight to SocketChannel, or runs upload, rewrite and send on a
 * WXThreadPoolMgr thread, changing the caller's Message along the way. The caller's callback first
 * sees upload progress and then the send result. ISendImageMsg is the accessor view of an image
 * message that other code works on.
 */
package com.alibaba.mobileim.channel.helper;

import com.alibaba.mobileim.channel.EgoAccount;
import com.alibaba.mobileim.channel.SocketChannel;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.constant.WXConstant;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.channel.upload.ChunkPosition;
import com.alibaba.mobileim.channel.upload.UploadManager;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;

import java.io.File;

/**
 * Sending of chat messages. Holds the view of an image message that the send path and the
 * image/show-type processers rework.
 */
public class WXMsgSendHandler {

	/**
	 * Sends message to the P2P peer targetId. An image (1, 4) or audio (2) message whose content
	 * is a local file first has the file uploaded (UploadManager, recorded in chunkPosition; a
	 * local preview of an image takes the uploaded image's URL), off the calling thread; the
	 * message then carries the URL and goes through SocketChannel.sendP2PMessage. callback gets
	 * the upload progress in percent and the answer (ImRspSendimmessage), or onError: -10 when the
	 * upload failed, else the channel's code.
	 */
	public static void sendP2PChunkMessage(final EgoAccount account, final ChunkPosition chunkPosition,
			final IWxCallback callback, final Message message, final String targetId, final int timeoutS) {
		final int subType = message.getSubType();
		final String content = message.getContent();
		// Only subtypes 1, 2 and 4 whose content is non-null and does not start with "http" take
		// the upload path. Everything else, such as a text message or an image already on a
		// server, is sent at once on the calling thread.
		if ((subType != 1 && subType != 2 && subType != 4) || content == null || content.startsWith("http")) {
			SocketChannel.getInstance().sendP2PMessage(account, callback, message, targetId, timeoutS);
			return;
		}
		WXThreadPoolMgr.getInstance().doAsyncRun(new Runnable() {
			@Override
			public void run() {
				// content is used as a local file path here, because it did not start with "http".
				File file = new File(content);
				final String url = UploadManager.upload(file, chunkPosition, callback);
				// A null URL counts as a failed upload: the message is not sent and the callback
				// gets onError instead.
				if (url == null) {
					callback.onError(WXConstant.SERVER_ACTION_CODE.NET_FAIL.code, "upload failed");
					return;
				}
				// The caller's Message is changed in place, so its content holds the URL from here
				// on, even if the send then fails.
				message.setContent(url);
				// A file size the caller already set is kept; only 0 is replaced by the file's
				// length.
				if (message.getFileSize() == 0) {
					message.setFileSize((int) file.length());
				}
				String preview = message.getImagePreUrl();
				// Audio (2) never gets a preview URL. An image keeps a preview that already starts
				// with "http"; otherwise the uploaded URL also serves as its preview.
				if (subType != 2 && (preview == null || !preview.startsWith("http"))) {
					message.setPreviewUrl(url);
				}
				SocketChannel.getInstance().sendP2PMessage(account, new IWxCallback() {
					@Override
					public void onSuccess(Object... result) {
						// The recorded upload position for url is dropped only after the send
						// succeeds; after an error it stays in chunkPosition. chunkPosition may be
						// null.
						if (chunkPosition != null) {
							chunkPosition.deletePosition(url);
						}
						callback.onSuccess(result);
					}

					@Override
					public void onError(int code, String info) {
						callback.onError(code, info);
					}

					@Override
					public void onProgress(int progress) {
						callback.onProgress(progress);
					}
				}, message, targetId, timeoutS);
			}
		});
	}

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

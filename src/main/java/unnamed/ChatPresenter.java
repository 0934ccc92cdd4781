/*
 * Builds chat messages of several kinds and sends each one through a MessageSender, passing the
 * fixed value 120. Before a send, the message id is marked in SendingMessageTracker. A
 * SendCallback unmarks it on success or error and forwards the result to an optional callback from
 * the caller. Image messages are compressed and sent on a pool thread, and label messages are
 * serialized to JSON and sent only when that succeeds.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.mobileim.channel.YWEnum;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWAudioMessageBody;
import com.alibaba.mobileim.conversation.YWCustomMessageBody;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.wxlib.thread.WXThreadPoolMgr;
import com.milavan.wireless.MilavanApplication;
import com.milavan.wireless.wangxin.message.config.LabelConfig;

import java.io.File;

public class ChatPresenter implements MessageSendContract.Presenter {
    private MessageSendContract.ChatView view;
    private MessageSender messageSender;

    public ChatPresenter(MessageSendContract.ChatView view, MessageSender messageSender) {
        this.view = view;
        this.messageSender = messageSender;
    }

    @Override
    public void sendTextMessage(String message) {
        sendMessage(MessageFactory.createTextMessage(message));
        // The input is cleared as soon as send has been called, whatever the outcome of the send.
        view.cleanTextInput();
    }

    @Override
    public void sendAudioMessage(final String filePath, int duration, String audioText) {
        // The size comes from File.length cast to int, which is 0 if the file does not exist. The
        // format is fixed as "amr".
        YWMessage message = MessageFactory.createAudioMessage(filePath, duration, (int) new File(filePath).length(), "amr");

        // A null or empty audioText leaves the body unchanged. The cast assumes the factory
        // returned an audio body.
        if (!TextUtils.isEmpty(audioText)) {
            ((YWAudioMessageBody) message.getMessageBody()).setAudioText(audioText);
        }

        sendMessage(message);
    }

    @Override
    public void sendImageMessage(final String originPath, final int width, final int height, String filename) {
        // Runs on a pool thread. The width, height and size sent are those of the original image,
        // not of the compressed files.
        WXThreadPoolMgr.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                File originFile = new File(originPath);

                // Makes two compressions, bounded by 640x640 and 1280x1280. If either returns
                // null, its slot falls back to originPath. For example, if both fail, both paths
                // equal originPath.
                File bigMessageFile = ImageCompressor.compress(MilavanApplication.applicationContext,
                        Uri.fromFile(originFile), 640, 640) ;

                File originalMessageFile = ImageCompressor.compress(MilavanApplication.applicationContext,
                        Uri.fromFile(originFile), 1280, 1280);

                YWMessage imageMessage = MessageFactory.createImageMessage(originalMessageFile != null ? originalMessageFile.getAbsolutePath() : originPath,
                        bigMessageFile != null ? bigMessageFile.getAbsolutePath() : originPath,
                        width, height, (int) originFile.length(), "jpg", YWEnum.SendImageResolutionType.BIG_IMAGE);
                sendMessage(imageMessage);
            }
        });
    }

    @Override
    public void sendProductMessage(String product) {
        // A product is sent as a plain text message.
        sendMessage(MessageFactory.createTextMessage(product));
    }

    @Override
    public void sendLabelMessage(final LabelConfig labelConfig, String mRefundId, String mBuyerId, String refundSource, String tradeId) {
        // Writes into labelConfig.param in place, so the added keys remain on the same config for
        // later calls. mBuyerId is stored under the key "sellerId".
        YWCustomMessageBody customMessageBody = new YWCustomMessageBody();
        String content = null;
        if (mRefundId != null && !TextUtils.isEmpty(mRefundId)) {
            labelConfig.param.put("refundId", mRefundId);
        }

        if (mBuyerId != null && !TextUtils.isEmpty(mBuyerId)) {
            labelConfig.param.put("sellerId", mBuyerId);
        }

        if (!TextUtils.isEmpty(refundSource)) {
            labelConfig.param.put("refundSource", refundSource);
        }

        if (!TextUtils.isEmpty(tradeId)) {
            labelConfig.param.put("tradeId", tradeId);
        }

        // If serialization throws, content stays null and the empty check below skips sending
        // entirely.
        try {
            content = JSON.toJSONString(labelConfig);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("WangXin", e.getMessage());
        }

        if (!TextUtils.isEmpty(content)) {
            customMessageBody.setContent(content);
            YWMessage message = MessageFactory.createMergedMessage(customMessageBody);
            message.setIsLocal(true);
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(YWMessage message, IWxCallback callback) {
        // The caller's callback is wrapped, so tracker bookkeeping and logging run before it is
        // notified.
        SendCallback sendMessageCallback = new SendCallback(message.getMsgId(), message.getConversationId(), callback);
        sendWithCallback(message, sendMessageCallback);
    }

    private void sendMessage(YWMessage message) {
        sendWithCallback(message, new SendCallback(message.getMsgId(), message.getConversationId()));
    }

    private void sendWithCallback(YWMessage message, IWxCallback callback) {
        final long id = message.getMsgId();
        // The id is marked before send, so even a callback fired during send unmarks it after it
        // has been marked.
        SendingMessageTracker.getInstance().markSending(id);
        messageSender.send(message, 2 * 60, callback);
        AppLogger.i("IM_SEND", "start send message " + id + " type " + message
                .getSubType() + " to conversation " + message.getConversationId());
    }

    /**
     * Wraps an optional callback and keeps the tracker in step with each message's send result.
     */
    static class SendCallback implements IWxCallback {
        private long msgId;
        private String conversationId;
        private IWxCallback callback;

        public SendCallback(long msgId, String conversationId) {
            this(msgId, conversationId, null);
        }

        public SendCallback(long msgId, String conversationId, IWxCallback callback) {
            this.msgId = msgId;
            this.conversationId = conversationId;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object... arg0) {
            Log.i("WangXin", "length:" + arg0.length);
            // On success, the id comes from the returned YWMessage rather than the stored msgId.
            // If no message is returned, the id stays marked.
            if (arg0.length > 0 && arg0[0] instanceof YWMessage) {
                YWMessage message = (YWMessage) arg0[0];
                final long id = message.getMsgId();
                SendingMessageTracker.getInstance().unmarkSending(id);
            }
            AppLogger.i("IM_SEND", "Success send message " + msgId + " to conversation " + conversationId);

            if (callback != null) {
                callback.onSuccess(arg0);
            }
        }

        @Override
        public void onProgress(int arg0) {
            if (callback != null) {
                callback.onProgress(arg0);
            }
        }

        @Override
        public void onError(int arg0, String arg1) {
            // On error, the stored msgId is unmarked.
            SendingMessageTracker.getInstance().unmarkSending(msgId);
            AppLogger.i("IM_SEND", "Fail send message " + msgId + " to conversation " + conversationId + " error code:" + arg0 + " " + arg1);

            if (callback != null) {
                callback.onError(arg0, arg1);
            }
        }
    }
}

/*
 * The contract between a chat input view and its presenter. The view only needs to clear its
 * input, while the presenter offers one send method per message kind plus a generic send that
 * reports to a caller's callback.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;
import com.milavan.wireless.wangxin.message.config.LabelConfig;

public interface MessageSendContract {
    interface ChatView {
        void cleanTextInput();
    }

    interface Presenter {
        void sendTextMessage(String message);
        void sendAudioMessage(String filePath, int duration, String audioText);
        void sendImageMessage(String originPath, int width, int height, String filename);
        void sendProductMessage(String product);
        void sendLabelMessage(LabelConfig labelConfig, String mRefundId, String mBuyerId, String refundSource, String tradeId);
        void sendMessage(YWMessage message, IWxCallback callback);
    }
}

/*
 * Converts protocol video objects into chat Message instances and supplies the fixed label that
 * summaries show for video messages.
 */
package unnamed;

import com.alibaba.mobileim.channel.message.IVideoMsg;
import com.alibaba.mobileim.lib.model.message.Message;
import com.alibaba.util.ShortVideoProtocalProcesser;

/**
 * @desc 短视频消息协议解析类
 */
public class ShortVideoMessageProcessor extends ShortVideoProtocalProcesser {

    /**
     * The converter copies the shared message fields first, then the video-specific picture, size,
     * resource, dimensions, duration, service and degrade text are set one by one; converter must
     * be non-null.
     */
    public static Message buildVideoMessage(IVideoMsg videoMessage, String author, MessageConverter converter) {
        Message message = new Message();
        converter.copyMsgFields(message, videoMessage, author);
        message.setPic(videoMessage.getPic());
        message.setSize(videoMessage.getSize());
        message.setResource(videoMessage.getResource());
        message.setPicW(videoMessage.getPicW());
        message.setPicH(videoMessage.getPicH());
        message.setDuration(videoMessage.getDuration());
        message.setService(videoMessage.getService());
        message.setDegrade_text(videoMessage.getDegrade_text());
        return message;
    }

    public static String getVideoSummary() {
        return "[视频]";
    }

}

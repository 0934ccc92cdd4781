package unnamed;

import com.alibaba.mobileim.channel.message.IImageMsg;

/**
 * 图片消息
 *
 */
public interface ImageMessage extends IImageMsg {

}

package unnamed;

import com.alibaba.mobileim.channel.message.IAudioMsg;

/**
 * 音频消息：语音消息
 *
 */
public interface AudioMessage extends IAudioMsg {

}

/*
 * Tribe message type that adds nothing to IMsg.
 */
package unnamed;

import com.alibaba.mobileim.channel.message.IMsg;

public interface TribeMessage extends IMsg {
}

/*
 * Interface for a message-handling plugin: building a MessageItem from raw bytes, parsing JSON
 * into an IMsg list with a success flag, sending an ImReqSendimmessage, and filling a map of
 * message lists by key.
 */
package unnamed;

import com.alibaba.mobileim.channel.itf.mimsc.ImReqSendimmessage;
import com.alibaba.mobileim.channel.message.IMsg;
import com.alibaba.mobileim.channel.message.MessageItem;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface SupportMessageHandler {

    public MessageItem buildMessageItem(byte[] content, long time, String userId, String currentId, long conversationId);

    public boolean parseJsonMessages(JSONObject object, List<IMsg> msgs,  long time, String userId, long conversationId);

    public void sendImMessage(ImReqSendimmessage request);

    public void fillMessageMap(Map<String, List<MessageItem>> items, String userId, String tag, long msgid, long tag2, byte[] ext);

}

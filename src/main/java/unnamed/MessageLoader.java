/*
 * Loads messages for a user, or the latest ones, and delivers the results through an IWxCallback
 * rather than a return value.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

public interface MessageLoader {

    void loadMessages(String uid, int count, List<YWMessage> ranking, IWxCallback callback);

    void loadLatest(IWxCallback callback);

}

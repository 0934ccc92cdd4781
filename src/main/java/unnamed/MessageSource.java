/*
 * Supplies a conversation's messages: loadMoreMessages works through a callback, while
 * loadLatestMessages returns up to the given size and also takes a callback. Listeners added here
 * receive SyncListener2 notices.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

public interface MessageSource {

    void addListener(final SyncListener2 listener);

    void removeListener(final SyncListener2 listener);

    /**
     * 同步消息
     *
     * @param callback
     *            callback
     */
    void loadMoreMessages(final IWxCallback callback);

    /**
     * 获取消息列表
     *
     * @return list
     */
    List<YWMessage> loadLatestMessages(int size, final IWxCallback callback);


}

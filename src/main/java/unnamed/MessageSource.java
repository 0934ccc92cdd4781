package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

/**
 * Remove a sync listener with the same instance that was added.
 */
public interface MessageSource {

    void addSyncListener(final SyncListener2 listener);

    void removeSyncListener(final SyncListener2 listener);

    /**
     * 同步消息
     *
     * @param callback
     *            callback
     */
    void syncMessages(final IWxCallback callback);

    /**
     * 获取消息列表
     *
     * @return list
     */
    List<YWMessage> getMessages(int size, final IWxCallback callback);


}

/*
 * Service contract for group @-messages: exposes a tribe message callback, looks up a stored
 * record by sequence, fetches newer records from a peer sequence, registers operation listeners
 * and clears local data through reset.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.ITribeMessageCallback;
import com.alibaba.mobileim.channel.event.IWxCallback;

public interface TribeAtService
{

    public ITribeMessageCallback getMessageCallback();

    public AtMessageRecord getAtMessage(long seq);

    /**
     * 同步对当前用户的@消息。
     * 
     * @param seq 对方最新的seq
     * @param callback
     */
    public void fetchAtMessages(long seq, final IWxCallback callback);

    public void addTribeListener(final TribeOperationListener listener);

    /**
     * 清除本地的数据
     */
    public void reset();

}

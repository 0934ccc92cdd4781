/*
 * Declares operations to fetch a time line between two times up to a count, to sync a message list
 * through a loader with ordering and async flags, and to release.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.YWMessage;

import java.util.List;

public interface RoamingSyncApi {

	public void fetchTimeLine(long start, long end, int count, IWxCallback fetchTimeLineCallback);
	public void syncMessages(IWxCallback syncMessagesCallback, final MessageLoader messageLoader, List<YWMessage> messages, boolean triggerNewMsg, String receiver, boolean asc, boolean returnOrderByAsc, boolean autoFetchTimeLine, boolean async);
	public void release();
}

/*
 * Measures message send latency. onSend stores the server time a message left under a key built
 * from the account, the conversation and the message id. onSendSuccess removes that entry,
 * computes the difference and reports it to the monitor, tagged with the message subtype. Both are
 * synchronized on the class, which guards the shared map.
 */
package unnamed;

import com.alibaba.mobileim.channel.util.WxLog;
import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.lib.presenter.account.Account;
import com.alibaba.wxlib.util.AppMonitorWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Send statistics: onSend records when a message went out (server time, ms), onSendSuccess
 * reports how long it took, per message subtype.
 */
public class MessageSendStatistics {
    private static final String TAG = "MessageSendStatistics";
    private static final Map<String, Long> sendTimes = new HashMap<String, Long>();

    private static String key(Account account, String conversationId, YWMessage message) {
        // Plain concatenation with no separator; example: lid "a1", conversation "c2" and message
        // id 3 give "a1c23".
        return account.getLid() + conversationId + message.getMsgId();
    }

    public static synchronized void onSend(Account account, String conversationId, YWMessage message, long serverTime) {
        sendTimes.put(key(account, conversationId, message), serverTime);
    }

    /**
     * A success without a recorded send is not reported.
     */
    public static synchronized void onSendSuccess(Account account, String conversationId, YWMessage message, long serverTime) {
        // remove means each send is reported at most once; an entry whose send never succeeds
        // stays in the map.
        Long sendTime = sendTimes.remove(key(account, conversationId, message));
        if (sendTime == null) {
            return;
        }
        // Example: sent at 1,000 and confirmed at 1,250 gives a cost of 250 ms; both values are
        // server times, so the local clock does not enter.
        long cost = serverTime - sendTime;
        WxLog.d(TAG, "msgId=" + message.getMsgId() + " subType=" + message.getSubType() + " cost=" + cost + "ms");
        AppMonitorWrapper.statCommit("IMKit", "MessageSend", new String[]{"subType"},
                new String[]{String.valueOf(message.getSubType())}, new String[]{"cost"},
                new String[]{String.valueOf(cost)});
    }
}

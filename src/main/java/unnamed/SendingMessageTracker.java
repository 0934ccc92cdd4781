/*
 * A lazily created singleton over a plain HashSet of message ids. Marking an id twice keeps a
 * single entry, and unmarking an absent id does nothing.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

/**
 * SendingMessageTracker keeps track of the ids of messages that are being sent.
 */
public class SendingMessageTracker {
    private Set<Long> sendingMsgId = new HashSet<>();

    private SendingMessageTracker() {

    }

    public static SendingMessageTracker getInstance() {
        return SendingMessageTrackerHolder.instance;
    }

    public void markSending(long msgId) {
        sendingMsgId.add(msgId);
    }

    public boolean isSending(long msgId) {
        return sendingMsgId.contains(msgId);
    }

    public void unmarkSending(long msgId) {
        sendingMsgId.remove(msgId);
    }

    /**
     * Drops every id at once.
     */
    public void clear() {
        sendingMsgId.clear();
    }

    static class SendingMessageTrackerHolder {
        static SendingMessageTracker instance = new SendingMessageTracker();
    }
}

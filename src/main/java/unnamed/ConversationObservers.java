/*
 * Groups the callbacks a MessageList gives its listeners: list changes, new incoming messages and
 * inserted messages. Listeners that also implement ReadAwareListener are told about batches that
 * changed only read states.
 */
package unnamed;

/**
 * Listeners of a MessageList.
 */
public interface ConversationObservers {

    interface ConversationListener {
        /**
         * The list changed.
         */
        boolean onListChanged();

        /**
         * New messages came in. Returns whether someone showed them; when nobody did, the list
         * drops its in-memory messages.
         */
        boolean onListChangedWithResult();

        /**
         * A message was added and written to the database.
         */
        boolean onMessageInserted();
    }

    interface ReadAwareListener extends ConversationListener {
        /**
         * A pushed batch changed only read states.
         */
        void onReadStateChanged();
    }
}

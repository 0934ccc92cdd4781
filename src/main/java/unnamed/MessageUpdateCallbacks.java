/*
 * Holds a listener interface with two message refresh hooks, one of which takes a flag for
 * scrolling to the bottom.
 */
package unnamed;

public interface MessageUpdateCallbacks {
    interface MessageUpdateListener {
        void updateLatestWXMessages();

        void updateOriginalWXMessages(boolean scrollToBottom);
    }
}

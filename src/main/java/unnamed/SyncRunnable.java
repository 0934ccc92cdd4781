/*
 * Carries one sync request and, when run, decides whether a TribeAtMessageManager loads @-messages
 * locally or fetches them from the server. It reads and writes only that manager's state:
 * lastSyncTime, hasMore, isBusy, mMsgCount and the shared generation. A refresh advances the
 * generation and arms the 10000 ms timeout first. A non-refresh always fetches a window running
 * from the current server seconds back 604800 seconds.
 */
package unnamed;

import com.alibaba.mobileim.channel.event.IWxCallback;

import java.util.List;

class SyncRunnable implements Runnable {
    final TribeAtMessageManager manager;
    final IWxCallback resultCallback;
    final boolean isRefresh;
    final boolean keepTime;
    final List messages;
    /**
     * Mode 0 picks a local load in the more-and-not-busy branch; other values fetch from the
     * server or use server time.
     */
    final int mode;
    final boolean forceServerTime;

    SyncRunnable(TribeAtMessageManager manager, boolean isRefresh, boolean keepTime,
                 IWxCallback callback, List messages, int mode, boolean forceServerTime) {
        this.manager = manager;
        this.isRefresh = isRefresh;
        this.keepTime = keepTime;
        this.resultCallback = callback;
        this.messages = messages;
        this.mode = mode;
        this.forceServerTime = forceServerTime;
    }

    @Override
    public void run() {
        manager.lastSyncTime = 0;
        if (isRefresh) {
            manager.incrementGeneration();
            // Built after incrementGeneration, so the timeout carries the new generation and falls
            // back to a local load if nothing advances it within 10000 ms.
            manager.scheduleTimeout(false,
                    manager.new TimeoutAction(TribeAtMessageManager.getGeneration(), 0));
            if (AccountSession.getInstance().getConfig().useLocalMessages()) {
                if (!keepTime) {
                    manager.lastSyncTime = 0;
                }
                manager.loadMessagesWithCallback(resultCallback,
                        messages, manager.mMsgCount);
            } else if (manager.hasMore && !manager.isBusy) {
                if (mode == 0) {
                    if (!keepTime) {
                        manager.lastSyncTime = 0;
                    }
                    manager.loadMessagesWithCallback(
                            resultCallback, messages, manager.mMsgCount);
                } else {
                    if (keepTime) {
                        manager.computeSyncStartTime();
                        manager.fetchAtMessages(manager.lastSyncTime, manager.lastSyncTime - 604800L,
                                resultCallback, manager.mMsgCount);
                    } else {
                        if (forceServerTime) {
                            manager.computeSyncStartTime();
                            // Example: a server time of 1,700,000,000,000 ms gives lastSyncTime
                            // 1,700,000,000 and a window end of 1,699,395,200.
                            manager.lastSyncTime = manager.account.getServerTime() / 1000;
                            manager.fetchAtMessages(manager.lastSyncTime, manager.lastSyncTime - 604800L,
                                    resultCallback, manager.mMsgCount);
                        } else {
                            manager.lastSyncTime = manager.account.getServerTime() / 1000;
                            manager.loadMessagesWithCallback( resultCallback, messages, manager.mMsgCount);
                        }
                    }
                }
            } else {
                if (!keepTime) {
                    manager.lastSyncTime = 0;
                }
                manager.loadMessagesWithCallback(resultCallback,
                        messages, manager.mMsgCount);
            }
        } else {
            // fetchAtMessages tags its SyncCallback with the generation as it stands after this
            // increment.
            manager.computeSyncStartTime();
            manager.lastSyncTime = manager.account.getServerTime() / 1000;
            manager.incrementGeneration();
            manager.fetchAtMessages(manager.lastSyncTime, manager.lastSyncTime - 604800L,
                    resultCallback, manager.mMsgCount);
        }
    }

}

/*
 * Builds RoamingSyncApi instances backed by CountingCloudLoader. The conversation-specific
 * overload also registers a protocol-type parser with CloudChatSyncUtil before returning. The
 * context-and-account overload only constructs the loader and registers nothing.
 */
package unnamed;

import android.content.Context;

import com.alibaba.mobileim.channel.cloud.message.CloudChatSyncUtil;
import com.alibaba.mobileim.conversation.YWConversationType;
import com.alibaba.mobileim.lib.presenter.account.Account;

public class CloudLoaderFactory {
    public static RoamingSyncApi createLoader(String ywConversationId,
                                              Context context, Account account, YWConversationType ywConversationType,
                                              long conversationId, String conversationContentObserverToken, int needMessageCount) {
        CountingCloudLoader loader = new CountingCloudLoader(ywConversationId,
                context,
                account, ywConversationType, conversationId, conversationContentObserverToken, needMessageCount);
        // The registered parser ignores its argument and maps every cloud type to 0. It is
        // registered again on each call to this overload.
        CloudChatSyncUtil.setProcotolTypeParser(new CloudChatSyncUtil.ProcotolTypeParser() {
            @Override
            public int parseProcotolType(int cloudType) {
                return 0;
            }
        });
        return loader;
    }

    public static RoamingSyncApi createLoader(Context context, Account account) {
        return new CountingCloudLoader(context, account);
    }

}

/*
 * Installs, at most once per process, a parser that maps every cloud message type to protocol type
 * 0. The synchronized check of initialized makes repeated or concurrent init calls do nothing.
 */
package unnamed;

import com.alibaba.mobileim.channel.cloud.message.CloudChatSyncUtil;

/**
 * One-time set-up of cloud (roaming) message sync: every cloud type parses as protocol type 0,
 * as CloudLoaderFactory sets it for the loaders it makes.
 */
public class CloudSyncModule {
    private static boolean initialized;

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        CloudChatSyncUtil.setProcotolTypeParser(new CloudChatSyncUtil.ProcotolTypeParser() {
            @Override
            public int parseProcotolType(int cloudType) {
                return 0;
            }
        });
    }
}

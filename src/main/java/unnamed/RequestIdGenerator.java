/*
 * Hands out request ids from a class-wide counter starting at 9000; getDefaultId ignores its
 * argument and always returns 0.
 */
package unnamed;

import android.text.TextUtils;

/**
 * IM SDK给远程请求赋id
 */
public class RequestIdGenerator {

    private static int defaultId = 0;

    private static int nextId = 9000;

    public static synchronized int getDefaultId(String conversationId) {
        return defaultId;
    }

    public static synchronized int generateId(String conversationId) {
        int requestId = nextId++;

        // A null or empty id adds 0; otherwise the hash is added, and the int sum can wrap
        // negative.
        return requestId + (TextUtils.isEmpty(conversationId) ? 0 : conversationId.hashCode());
    }

}

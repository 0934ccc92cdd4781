/*
 * Classifies conversation ids by fixed prefixes or exact values. Both checks return false for null
 * or empty ids.
 */
package unnamed;

import android.text.TextUtils;

public class ConversationIdUtils {
    public static boolean isCustomConversation(final String cid) {
        return !TextUtils.isEmpty(cid) && (cid.startsWith("custom") || cid.startsWith("custom_view_conversation"));
    }

    //检查是否是系统会话id
    public static boolean isSystemConversation(final String cid) {
        return !TextUtils.isEmpty(cid) && (TextUtils.equals(cid, "sysfrdreq") || TextUtils.equals(cid, "sysTribe"));
    }
}

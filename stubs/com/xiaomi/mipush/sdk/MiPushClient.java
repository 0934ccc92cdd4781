/*
 * Stand-in for the Xiaomi push SDK's MiPushClient (not served by any public registry). This
 * stand-in never posts notifications of its own, so clearing them has nothing to remove.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    /**
     * The body is empty: the SDK's clearNotification removes the notifications its push service
     * has shown, while this one removes nothing.
     */
    public static void clearNotification(Context context) {
    }
}

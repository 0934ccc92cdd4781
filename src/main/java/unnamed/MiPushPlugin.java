/*
 * Wraps the Mi push SDK calls the app uses: reading message content, type and MiPushMessage from
 * an Intent, setting debug, checking enablement and registering.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushMessage;

public interface MiPushPlugin {
    String getMessageContent(Intent intent);

    void setDebug(boolean open);

    boolean isPushEnabled();

    void register(Context applicationContext, String s, String ywMiAppKey, String regString_xiaomi);

    int getMessageType(Intent intent);

    MiPushMessage getMiPushMessage(Intent intent);
}

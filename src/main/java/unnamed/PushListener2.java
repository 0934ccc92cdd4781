package unnamed;

import android.content.Context;

/**
 * Both callbacks receive the context and a string payload.
 */
public interface PushListener2 {

    void onNotification(Context context, String string);

    void onNoticeClick(Context context, String string);

}

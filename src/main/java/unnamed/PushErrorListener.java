/*
 * Callback receiving a context, an error type code and an error message.
 */
package unnamed;

import android.content.Context;

public interface PushErrorListener {

    public void onError(final Context context, final int type, final String errorString);
}

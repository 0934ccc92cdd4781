/*
 * Push plugin contract with initialization from a Context and an availability check.
 */
package unnamed;

import android.content.Context;

public interface PushPlugin {
    void init(Context context);

    boolean isAvailable();
}

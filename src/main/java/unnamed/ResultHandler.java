/*
 * Contract for features that turn an activity result into a message sent through the presenter.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public interface ResultHandler {
    void handleResult(Context context, Intent data, MessageSendContract.Presenter presenter);
}

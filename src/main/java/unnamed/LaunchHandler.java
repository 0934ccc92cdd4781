/*
 * A single-method contract for starting a feature from a fragment, given a view.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.view.View;

public interface LaunchHandler {
    void launch(Fragment fragment, View view);
}

/*
 * Callback contract that delivers a result code and a Bundle of result data, in the same shape as
 * ResultReceiver.onReceiveResult.
 */
package unnamed;

import android.os.Bundle;

public interface ResultCallback2 {
    /**
     * Called when the result of the delivery is ready.
     * @param resultCode result code of the request
     * @param resultData result data for this request
     */
    public void onReceiveResult(int resultCode, Bundle resultData);
}

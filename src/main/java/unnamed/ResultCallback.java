/*
 * Receives a page's result code and its Intent, which may be null.
 */
package unnamed;

import android.content.Intent;

/**
 * Description: 页面调用结果回调。
 */

public interface ResultCallback {
    void onResult(int code, Intent data);
}

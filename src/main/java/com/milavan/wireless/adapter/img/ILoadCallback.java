/*
 * Callback pair for image loading: either the decoded bitmap with its source URL, or the failure
 * cause.
 */
package com.milavan.wireless.adapter.img;

import android.graphics.Bitmap;

/**
 * Result of an image load; called on the main thread.
 */
public interface ILoadCallback {
    void onCompleted(Bitmap bitmap, String url);

    void onFailed(Throwable throwable);
}

/*
 * Wraps ViewFlipper's detach so that this IllegalArgumentException is caught instead of reaching
 * the view system.
 */
package com.milavan.wireless.wangxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * A ViewFlipper that survives being detached while its receiver is already unregistered (some
 * systems throw IllegalArgumentException there); flipping just stops.
 */
public class FixedViewFlipper extends ViewFlipper {

    public FixedViewFlipper(Context context) {
        super(context);
    }

    public FixedViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught; any other error still propagates.
            stopFlipping();
        }
    }
}

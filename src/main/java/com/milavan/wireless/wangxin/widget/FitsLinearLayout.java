/*
 * Infers keyboard visibility from size changes alone: fullHeight remembers the tallest height seen
 * at the current width, and each new height is compared against it.
 */
package com.milavan.wireless.wangxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

/**
 * The root of a screen whose window resizes for the soft keyboard: a shrink of more than 100dp
 * below its tallest height is taken as the keyboard showing, and the listener is told each time
 * that changes.
 */
public class FitsLinearLayout extends LinearLayout {
    private SoftKeyBoardListener listener;
    private int fullHeight;
    private boolean keyboardShown;

    public interface SoftKeyBoardListener {
        void onChange(boolean isShowSoftKeyBoard, int keyboardHeight);
    }

    public FitsLinearLayout(Context context) {
        super(context);
    }

    public FitsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoftKeyBoardListener(SoftKeyBoardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout has oldw 0, so it also resets, and fullHeight starts at the first
        // height.
        if (w != oldw) {
            // a new orientation or window width: start over
            fullHeight = 0;
        }
        fullHeight = Math.max(fullHeight, h);
        int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        // Example at density 3: the threshold is 300 px; a full height of 1800 shrunk to 1000
        // gives 800, so shown with keyboardHeight 800.
        boolean shown = fullHeight - h > threshold;
        // Only changes are reported; repeated sizes in the same state stay silent.
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (listener != null) {
                listener.onChange(shown, shown ? fullHeight - h : 0);
            }
        }
    }
}

/*
 * A TextView whose measure, gravity and text setters catch exceptions thrown by TextView, log
 * them, and try to recover by re-setting the current text as a plain String. The retryCount field
 * is shared by all three overrides, so that text re-set happens at most once in the view's life.
 * After that, failures are only logged and retried. If measuring still fails, the view keeps its
 * last measured size. layout and onLayout only delegate to TextView.
 */
package com.milavan.wireless.wangxin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alibaba.mobileim.channel.util.WxLog;

public class PatchedTextView extends TextView {

    /**
     * Never reset. The first caught failure in onMeasure, setGravity or setText uses up the single
     * re-set for this view.
     */
    private int retryCount = 0;

    public PatchedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PatchedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatchedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException e) {
            if (retryCount < 1) {
                ++retryCount;
                // toString drops any spans, and this call goes through the overridden setText
                // below.
                setText(getText().toString());
            }
            WxLog.e("WxError", e.getMessage(), e);
            try {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } catch (Exception e1) {
                // If the retried measure fails again, the last measured size is kept for this pass.
                setMeasuredDimension(getMeasuredWidthAndState(), getMeasuredHeightAndState());
            }
        } catch (Exception e) {
            // The whole recovery sits inside try, so a failure in the re-set or the second measure
            // falls back to the previous measured size.
            try {
                if (retryCount < 1) {
                    ++retryCount;
                    setText(getText().toString());
                }
                WxLog.e("WxError", e.getMessage(), e);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } catch (Exception e1) {
                setMeasuredDimension(getMeasuredWidthAndState(), getMeasuredHeightAndState());
            }
        }
    }

    /**
     * Pure delegation, like onLayout below.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);

    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (ArrayIndexOutOfBoundsException e) {
            // If the second setGravity also throws, the exception is swallowed and the gravity may
            // stay unchanged.
            try {
                if (retryCount < 1) {
                    ++retryCount;
                    setText(getText().toString());
                }
                WxLog.e("WxError", e.getMessage(), e);
                super.setGravity(gravity);
            } catch (Exception e1) {
            }
        }

    }

    /**
     * After a failure the requested text is not retried. The view keeps its old text, re-set once
     * as a String at most.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            super.setText(text, type);
        } catch (ArrayIndexOutOfBoundsException e) {
            if (retryCount < 1) {
                ++retryCount;
                setText(getText().toString());
            }
            WxLog.e("WxError", e.getMessage(), e);

        } catch (Exception e) {
            try {
                if (retryCount < 1) {
                    ++retryCount;
                    setText(getText().toString());
                }
                WxLog.e("WxError", e.getMessage(), e);
            } catch (Exception e1) {
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

}

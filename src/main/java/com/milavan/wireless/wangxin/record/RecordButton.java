/*
 * Button that turns a long press into a press-and-hold gesture for a callback. Once a long click
 * fires with a callback set, it reports touch down, forwards later moves, and reports release or
 * cancel along with whether the long press happened. Without a callback it behaves as an ordinary
 * long-clickable button.
 */
package com.milavan.wireless.wangxin.record;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RecordButton extends AppCompatButton {
    private TouchCallback callback;
    /**
     * Set when a long press is handed to the callback and cleared on every up or cancel, so each
     * gesture starts false.
     */
    private boolean hasLongPressed = false;

    public RecordButton(Context context) {
        super(context, null);

        init();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RecordButton(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);

        init();
    }

    @Override
    public boolean performLongClick() {
        // 有回调时长按交给回调处理，不调用父类的处理方法
        if (callback != null) {
            hasLongPressed = true;
            callback.onTouchDown();
        } else {
            return super.performLongClick();
        }

        // Returning true marks the long click as consumed.
        return true;
    }

    private void init() {
        setLongClickable(true);
    }

    public void setCallback(TouchCallback callback) {
        this.callback = callback;
    }

    public interface TouchCallback {
        void onTouchDown();
        void onTouchMove(float x, float y);
        void onTouchUp(boolean byNormal);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_UP:

                if (callback != null) {
                    // The argument is true only if the long press fired; a short tap still calls
                    // onTouchUp, with false.
                    callback.onTouchUp(hasLongPressed);
                }

                hasLongPressed = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves that happen before the long press fires are not forwarded.
                if (callback != null && hasLongPressed) {
                    callback.onTouchMove(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:

                if (callback != null) {
                    callback.onTouchUp(hasLongPressed);
                }

                hasLongPressed = false;
                break;
        }
        // The superclass still receives every event, and its handling is what detects the long
        // press and calls performLongClick.
        return super.onTouchEvent(event);

    }

    public boolean isLongPress() {
        return hasLongPressed;
    }
}

/*
 * Adds a list-wide click to RecyclerView by feeding every touch event to a GestureDetector first,
 * then dispatching normally.
 */
package com.milavan.wireless.wangxin.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A RecyclerView whose OnClickListener fires on a tap anywhere in the list (scrolls and flings do
 * not count); the rows still get their own touches.
 */
public class ClickableRecyclerView extends RecyclerView {
    private final GestureDetector tapDetector;

    public ClickableRecyclerView(Context context) {
        this(context, null);
    }

    public ClickableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // performClick runs the OnClickListener if one is set; a tap on a row fires both
                // the row's own handling and this click.
                return performClick();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored, so it never consumes events.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}

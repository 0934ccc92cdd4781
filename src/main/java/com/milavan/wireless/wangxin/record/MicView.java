/*
 * Draws the meter in two passes over one reused RectF: first the full capsule outline, then a
 * filled capsule whose height follows the clamped rate.
 */
package com.milavan.wireless.wangxin.record;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The level meter of the record dialog: a capsule filled from the bottom in proportion to the
 * volume rate (0..MAX_RATE, as Audio2TextManager reports it).
 */
public class MicView extends View {
    private static final int MAX_RATE = 33;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int rate;

    public MicView(Context context) {
        this(context, null);
    }

    public MicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(3);
        outline.setColor(0xFFFFFFFF);
        fill.setColor(0xFFFFFFFF);
    }

    public void updateVolumRate(int rate) {
        // Out-of-range rates are clamped, e.g. 50 becomes 33 and -3 becomes 0; invalidate
        // schedules the redraw.
        this.rate = Math.max(0, Math.min(MAX_RATE, rate));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float radius = w / 2;
        // The 2 px inset keeps the 3 px stroke, which straddles the path, inside the view.
        rect.set(2, 2, w - 2, h - 2);
        canvas.drawRoundRect(rect, radius, radius, outline);
        // Float arithmetic on the inner height: with h 104 and rate 11, level is 100 * 11 / 33,
        // about 33.3 px up from the bottom.
        float level = (h - 4) * rate / MAX_RATE;
        rect.set(2, h - 2 - level, w - 2, h - 2);
        canvas.drawRoundRect(rect, radius, radius, fill);
    }
}

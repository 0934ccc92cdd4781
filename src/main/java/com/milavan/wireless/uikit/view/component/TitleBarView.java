/*
 * Builds the bar in code as a horizontal row at least 48dp tall: a back text that calls the
 * hosting Activity's onBackPressed, a title that takes all leftover width, and a container the
 * page fills through addRightView. Pages change only the title text and the right-hand views; the
 * back button is fixed.
 */
package com.milavan.wireless.uikit.view.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The host's page title bar: a back button, the title, and a row for views the page adds on the
 * right.
 */
public class TitleBarView extends LinearLayout {
    private TextView titleView;
    private LinearLayout rightContainer;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 48dp is converted to pixels at the screen density, e.g. 144 px at density 3.
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics()));

        TextView back = new TextView(context);
        back.setText("<");
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // This padding is in raw pixels, not dp.
        back.setPadding(24, 0, 24, 0);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A context that is not itself an Activity makes the tap do nothing.
                if (context instanceof Activity) {
                    ((Activity) context).onBackPressed();
                }
            }
        });
        addView(back, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        // Width 0 with weight 1 gives the title whatever the back button and right views leave;
        // single-line keeps a long title from growing the bar.
        addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        rightContainer = new LinearLayout(context);
        rightContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(rightContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void updateTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Adds a view on the right-hand side of the bar.
     */
    public void addRightView(View view, ViewGroup.LayoutParams params) {
        rightContainer.addView(view, params);
    }
}

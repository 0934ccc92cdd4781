/*
 * Gives every screen three shared services: a page counter committed on each resume once a page
 * name is set, a progress mask built lazily over the window content, and release of the screen's
 * presenter on destroy. The mask is created on the first show and then only toggled, so all three
 * showProgressMask forms act on the same view and text line.
 */
package com.milavan.wireless.mvp.activities.base;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.wxlib.util.AppMonitorWrapper;

import unnamed.BasePresenter;
import unnamed.Presenter;

/**
 * Base of the host's screens: a tracked page name, a progress mask over the content, and the
 * screen's presenter, which is released when the screen is destroyed.
 */
public abstract class BaseFragmentActivity extends AppCompatActivity {
    /**
     * While null, resumes are not counted; set it before the first onResume for the first showing
     * to count.
     */
    private String pageName;
    private LinearLayout progressMask;
    private TextView progressText;

    public abstract Presenter getPresenter();

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pageName != null) {
            AppMonitorWrapper.counterCommit("Page", pageName, 1.0);
        }
    }

    public void showProgressMask(boolean show) {
        showProgressMask(show, null);
    }

    public void showProgressMask(boolean show, String message) {
        // The three-argument form hides the text, so the message must be set after it; with show
        // false the text is left as it was.
        showProgressMask(show, true, true);
        if (show) {
            progressText.setText(message);
            // A null or empty message keeps the text line hidden, leaving only the spinner.
            progressText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows or hides a mask with a spinner over the whole content; dim darkens what is below, and
     * blockTouch keeps touches from reaching it.
     */
    public void showProgressMask(boolean show, boolean dim, boolean blockTouch) {
        if (!show) {
            if (progressMask != null) {
                progressMask.setVisibility(View.GONE);
            }
            return;
        }
        // Built once and added to android.R.id.content at match-parent size, so it covers the
        // whole content area.
        if (progressMask == null) {
            progressMask = new LinearLayout(this);
            progressMask.setOrientation(LinearLayout.VERTICAL);
            progressMask.setGravity(Gravity.CENTER);
            progressMask.addView(new ProgressBar(this));
            progressText = new TextView(this);
            progressText.setVisibility(View.GONE);
            progressMask.addView(progressText);
            ((ViewGroup) findViewById(android.R.id.content)).addView(progressMask,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Raised on every show, since views added to the content after the mask would otherwise
        // draw over it.
        progressMask.bringToFront();
        progressMask.setBackgroundColor(dim ? 0x66000000 : 0);
        // A clickable mask consumes touches; when not clickable they fall through to the content.
        progressMask.setClickable(blockTouch);
        progressText.setVisibility(View.GONE);
        progressMask.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // A null or non-BasePresenter presenter fails the instanceof test and is skipped; release
        // runs before super.onDestroy.
        Presenter presenter = getPresenter();
        if (presenter instanceof BasePresenter) {
            ((BasePresenter) presenter).onDestroy();
        }
        super.onDestroy();
    }
}

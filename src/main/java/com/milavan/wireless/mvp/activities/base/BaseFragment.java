/*
 * Abstract base whose subclasses must implement getPresenter; it adds nothing else to the support
 * Fragment.
 */
package com.milavan.wireless.mvp.activities.base;

import android.support.v4.app.Fragment;

import unnamed.Presenter;

/**
 * Base of the host's fragments; each names the presenter that serves it (or null).
 */
public abstract class BaseFragment extends Fragment {

    public abstract Presenter getPresenter();
}

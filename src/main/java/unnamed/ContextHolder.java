/*
 * Holds a ParamStore given at construction and a Context returned by getContext. CallbackRelay
 * checks that Context for null before using it.
 */
package unnamed;

import android.content.Context;

/**
 * Description: Android Context对象持有者。
 */

public class ContextHolder {

    private static final String TAG = ContextHolder.class.getSimpleName();

    private Context mContext;
    private ParamStore paramStore;

    public Context getContext() {
        return mContext;
    }

    public ContextHolder(ParamStore paramStore) {
        this.paramStore = paramStore;
    }

}

/*
 * Subclass of Router whose only change is the factory: from returns a Nav, and the private
 * constructor keeps instances going through it.
 */
package com.milavan.android.cnweexsdk.nav;

import android.content.Context;

import com.milavan.commonlibrary.router.Router;

/**
 * The page navigator of the weex pages; it opens URIs the same way as Router.
 */
public class Nav extends Router {

    private Nav(Context context) {
        super(context);
    }

    public static Nav from(Context context) {
        return new Nav(context);
    }
}

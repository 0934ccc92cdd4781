/*
 * Each Router is a builder: withExtras and forResult store state on the instance, and toUri builds
 * and starts the intent, so the settings carry over if the instance is reused. An intent is pinned
 * to a class name only when the best match lies in this app's own package; other URIs are left for
 * the system to resolve.
 */
package com.milavan.commonlibrary.router;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Opens pages by URI: Router.from(context).withExtras(bundle).forResult(code).toUri(url). The URI
 * is sent as an ACTION_VIEW intent; app pages (such as guoguo://go/...) are found through the
 * intent filters their activities declare in the manifest and are started by class name.
 */
public class Router {
    private final Context context;
    private Bundle extras;
    /**
     * -1 means no result is wanted; toUri treats any negative code the same way.
     */
    private int requestCode = -1;

    protected Router(Context context) {
        this.context = context;
    }

    public static Router from(Context context) {
        return new Router(context);
    }

    public Router withExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    /**
     * Starts the page for a result with this request code; needs an Activity context.
     */
    public Router forResult(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * Returns false when no page handles the URI.
     */
    public boolean toUri(String url) {
        if (url == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        // With no flags this returns the best match, which may be a chooser when several apps
        // match; only a match in this package is pinned.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName)) {
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            // A result can only be requested from an Activity; from any other context forResult is
            // ignored.
            if (context instanceof Activity) {
                if (requestCode >= 0) {
                    ((Activity) context).startActivityForResult(intent, requestCode);
                } else {
                    context.startActivity(intent);
                }
            } else {
                // Starting an activity from a non-Activity context requires NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("Router", "No page for " + url);
            return false;
        }
    }
}

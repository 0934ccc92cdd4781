/*
 * Records the Application instance and its application context in statics during onCreate. Both
 * stay null until the framework has created the app.
 */
package com.milavan.wireless;

import android.app.Application;
import android.content.Context;

/**
 * The host app's Application: keeps the process-wide instance and its context for code that has no
 * context at hand. Subclasses must call super.onCreate() first.
 */
public class MilavanApplication extends Application {
    public static Context applicationContext;
    private static MilavanApplication instance;

    public static MilavanApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = getApplicationContext();
    }
}

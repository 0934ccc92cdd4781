/*
 * Public static slot for the application context; it stays null until something sets it.
 */
package unnamed;

import android.content.Context;

/**
 * The application context that dump commands read, set by DumpToolService.onCreate.
 */
public class DumpContextHolder {
    public static Context context;
}

/*
 * The runnables run one after another in a single task; an exception from one skips the rest.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * Runs the given runnables, in order, on the AsyncTask background executor.
 */
public class AsyncTaskRunner extends AsyncTask<Runnable, Void, Void> {

    @Override
    protected Void doInBackground(Runnable... runnables) {
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        return null;
    }
}

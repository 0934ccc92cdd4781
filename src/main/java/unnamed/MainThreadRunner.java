/*
 * Runs a Runnable on the main thread and blocks the caller until it has finished, running it
 * inline when the caller is already on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {
	
	private Handler mHandler;

	public MainThreadRunner() {
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void runBlockingOnMain(final Runnable runnable) {
		if (runnable != null) {
			if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
				runnable.run();
			} else {
				// 每次调用都重新等待
				// The while loop covers spurious wakeups and a notify that arrives before wait.
				final boolean[] done = new boolean[1];
				// The done flag is set and notified under this object's monitor, the same one the
				// waiting loop holds, so the waiter sees completion.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						runnable.run();
						synchronized (MainThreadRunner.this) {
							done[0] = true;
							MainThreadRunner.this.notifyAll();
						}
					}
				});
				try {
					synchronized (this) {
                        while (!done[0]) {
                            this.wait();
                        }
                    }
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}

/*
 * Defines how tracking events are sent; TrackerManager holds one implementation per process. The
 * overloads differ in whether they take an identity and extra string, an appkey or a level, and
 * each takes forceCommit. TrackerManager calls init with a Context when it creates the instance,
 * and uninit through its own uninit.
 */
package unnamed;

import android.content.Context;

import java.util.Properties;

public interface TrackerInterface {
	public void sendEvent(final String eventId, final String identity,
			final String arg1, final String arg2, final String arg3,
			final Properties properties, final String extra, boolean forceCommit);

	public void sendEvent(final String eventId, final String page,
						  final String arg1, final String arg2, final String arg3,
						  final Properties properties, boolean forceCommit);
	public void sendEvent(final String eventId, final String page,
						  final String arg1, final String arg2, final String arg3,
						  final Properties properties, boolean forceCommit, final String appkey);

	public void sendEvent(int level, final String eventId, final String page,
						  final String arg1, final String arg2, final String arg3,
						  final Properties properties, boolean forceCommit, final String appkey);
	void init(Context context);

	void uninit();
}

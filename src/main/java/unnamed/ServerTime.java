/*
 * Estimates server time by adding TCMSService's offset to the local clock, and uses the local
 * clock alone when that sum is not positive.
 */
package unnamed;

import com.alibaba.tcms.service.TCMSService;

public class ServerTime {

	public static long getServerTimeSeconds() {
		long ts = System.currentTimeMillis() + TCMSService.sServerTimeOffset;
		return ts > 0 ? ts / 1000 : System.currentTimeMillis() / 1000;
	}

	public static long getServerTimeMillis() {
		long ts = System.currentTimeMillis() + TCMSService.sServerTimeOffset;
		return ts > 0 ? ts : System.currentTimeMillis();
	}

}

/*
 * Checks whether a package declares TCMSService by resolving an explicit service intent for that
 * class name inside the package.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.alibaba.tcms.service.TCMSService;

import java.util.List;

public class ServiceChecker {
	
	public static boolean canResolveService(Context context, String pkg) {
		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(pkg, TCMSService.class.getName()));
			List<ResolveInfo> infos = pm.queryIntentServices(intent, 0);
			// An exception, a null or empty result, or a null first entry gives false.
			return !(infos == null || infos.isEmpty() || infos.get(0) == null);
		}
		catch(Exception e) {
			return false;
		}
	}
}

/*
 * Keeps one eagerly created AppInfo and fills it in place. The setters each write a single field,
 * and loadAppInfo reads the package name and version name from the Android package manager. Every
 * caller of getInfo gets the same object, so later writes are visible to anyone already holding
 * it.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.tcms.network.CommuType;

public class AppInfoManager {

	private static AppInfoManager instance = new AppInfoManager();

	private final AppInfo info = new AppInfo();

	private AppInfoManager() {

	}

	public static AppInfoManager getInstance() {
		return instance;
	}

	public AppInfo getInfo() {
		return info;
	}
	
	public void setAppKey(String appKey) {
		info.appKey = appKey;
	}

	public void setDeviceId(String deviceId) {
		info.deviceId = deviceId;
	}

	public void loadAppInfo(Context context) {
		info.appName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(info.appName, 0);
		}
		catch(PackageManager.NameNotFoundException e) {

		}
		catch (Throwable e) {

		}
		// If the package lookup fails for any reason, pi stays null and appVersion keeps its
		// earlier value.
		if (pi != null) {
			info.appVersion = pi.versionName;
		}
	}

	public void setNetworkType(CommuType type) {
		info.networkType = type.getType();
	}


}

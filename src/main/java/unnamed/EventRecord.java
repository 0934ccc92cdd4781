/*
 * Holds one tracking event with device and app details and formats it as a single pipe-delimited
 * line. toString() writes a leading | and then each of twenty fields followed by |, leaving null
 * or empty fields blank, so every field keeps a fixed position.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Properties;
import java.util.Set;

public class EventRecord {
	private AppInfo deviceInfo;
	private String eventId,arg1,arg2,arg3,page,extra;
	private String appkey;

	private Properties properties = new Properties();

	public EventRecord(AppInfo deviceInfo,String eventId,String page,String arg1,String arg2,String arg3,Properties properties,String extra, String appkey){
		this.deviceInfo = deviceInfo;
		this.eventId = eventId;
		this.page = page;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.properties=properties;
		this.appkey=appkey;
		this.extra = extra;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("|");
		// The time is in whole seconds from TcmsPushManager's clock; the ninth field uses the
		// event's appkey when set and otherwise the device's, while the tenth always carries the
		// device's.
		String[] all = {"1","1503919989",(TcmsPushManager.getInstance().now() / 1000L) + "",deviceInfo.deviceId,deviceInfo.ip,deviceInfo.carrier,deviceInfo.networkType,deviceInfo.extraInfo,
				TextUtils.isEmpty(appkey)?deviceInfo.appKey:appkey,deviceInfo.appKey,deviceInfo.appName,deviceInfo.appVersion,deviceInfo.ttid,eventId,
				page,arg1,arg2,arg3, joinProperties(), extra};

		for (String item : all) {
			if (!TextUtils.isEmpty(item))
				sb.append(item);
			sb.append("|");
		}

		return sb.toString();
	}
	/**
	 * Joins properties as key:value pairs separated by commas, such as a:1,b:2, in key-set
	 * iteration order; null or empty properties give an empty string.
	 */
	private String joinProperties(){
		StringBuilder sb = new StringBuilder();
		if(properties!= null && !properties.isEmpty()){
			Set<Object> set = properties.keySet();
			int count = 0;
			int size = set.size();
			for(String key: (Set<String>)(Set<?>)set){
				String value = properties.getProperty(key);
				sb.append(key).append(":").append(value);
				count++;
				if(count < size)sb.append(",");
			}
		}
		return sb.toString();
	}
}

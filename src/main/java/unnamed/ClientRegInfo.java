/*
 * Holds a client's registration record and renders it as a JSON string. regTime defaults to the
 * creation time in milliseconds.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientRegInfo{
	public boolean disabled;
	public Long   regTime = System.currentTimeMillis();
	public int clientPriority;
	public Integer servicePriority;
	public String appKey;
	public String appname;
	public byte callCount;
	
	/**
	 * The disabled flag is written under the key "disable". servicePriority and appKey are left
	 * out when null, and appname is never written. A JSONException is logged, and the JSON built
	 * so far is still returned.
	 */
	public String toString(){
		JSONObject json = new JSONObject();
		try {
			json.put("disable", disabled);
			json.put("clientPriority", clientPriority);
			if(servicePriority != null){json.put("servicePriority", servicePriority);}
			if(appKey != null){ json.put("appKey", appKey);}
			json.put("regTime", regTime);
			json.put("callCount", callCount);
		} catch (JSONException e) {
			Logger.logErrorThrowable("ClientRegInfo", e);
		}
		
		return json.toString();
	}
	
}

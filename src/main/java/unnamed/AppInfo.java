/*
 * Holds app and device attributes as public string fields, each starting as an empty string rather
 * than null.
 */
package unnamed;

/**
 * App的相关信息。
 */
public class AppInfo {

    public String deviceId = "";
    public String ip = "";
    public String appKey = "";
    public String version = "";
    public String ttid = "";
    public String appVersion = "";
    public String appName = "";
    public String carrier = "";
    public String networkType = "";
    public String extraInfo = "";
    
}

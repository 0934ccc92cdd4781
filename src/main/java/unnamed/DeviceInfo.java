/*
 * Holds a device identifier and an environment string as public mutable fields.
 */
package unnamed;

public class DeviceInfo {
    public String deviceId;
    public String environment;
}

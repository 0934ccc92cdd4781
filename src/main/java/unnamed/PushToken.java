/*
 * Mutable holder for one registered push token: its kind, value, certificate and environment, all
 * filled through setters. The environment has no getter and is read back only by toString.
 */
package unnamed;

/**
 * A device token registered for a client id. type: 2 MiPush, 3 Huawei push, 6 the app's own client id.
 */
public class PushToken {
    private String cert;
    private int type;
    private String value;
    private String environment;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Override
    public String toString() {
        return "PushToken{type=" + type + ", value=" + value + ", cert=" + cert + ", environment=" + environment + "}";
    }
}

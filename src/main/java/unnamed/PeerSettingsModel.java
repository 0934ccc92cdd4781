/*
 * Settings value for one peer, made of an app key, a user id and a flag. Only flag has a getter;
 * the rest come out only through toString.
 */
package unnamed;

public class PeerSettingsModel {

    private String appKey;
    private String userId;
    private int flag;

    public PeerSettingsModel() {
    }

    /**
     * Takes userId first, then appKey, the opposite of the field order.
     */
    public PeerSettingsModel(String userId, String appKey, int flag) {
        this.appKey = appKey;
        this.userId = userId;
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return "YWPeerSettingsModel{" +
                "appKey='" + appKey + '\'' +
                ", userId='" + userId + '\'' +
                ", flag=" + flag +
                '}';
    }
}

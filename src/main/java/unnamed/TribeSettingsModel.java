/*
 * Settings value for one tribe id with two int flags. Only flag has a getter, and toString prints
 * atFlag first.
 */
package unnamed;

public class TribeSettingsModel {

    private long tribeId;

    private int flag;

    private int atFlag;

    /**
     * Leaves tribeId, flag and atFlag all at 0.
     */
    public TribeSettingsModel() {
    }

    public TribeSettingsModel(long tribeId, int flag, int atFlag) {
        this.tribeId = tribeId;
        this.flag = flag;
        this.atFlag = atFlag;
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return "YWTribeSettingsModel{" +
                "atFlag=" + atFlag +
                ", flag=" + flag +
                ", tribeId=" + tribeId +
                '}';
    }
}

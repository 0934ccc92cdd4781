/*
 * Value of seven per-user settings. With no setters or getters, values enter only through the
 * constructor and come out only through toString.
 */
package unnamed;

/**
 * 通用的用户自己的设置
 */
public class CommonSettingsModel {

    private int keepOnline;

    private int receiveWwPcOnline;

    private int pushWwPcOnline;

    private int nonPushAtNight;

    private int msgRemindNoDisturbType;

    private String msgRemindNoDisturbTimeStart;

    private String msgRemindNoDisturbTimeEnd;

    /**
     * Leaves every int at 0 and both time strings null.
     */
    public CommonSettingsModel() {
    }

    /**
     * Takes receiveWwPcOnline before keepOnline, the reverse of the field order. For example, new
     * CommonSettingsModel(1, 0, ...) sets receiveWwPcOnline=1 and keepOnline=0, so positional
     * callers must follow this signature.
     */
    public CommonSettingsModel(int receiveWwPcOnline, int keepOnline, int pushWwPcOnline,
                               int nonPushAtNight, int msgRemindNoDisturbType, String msgRemindNoDisturbTimeStart, String msgRemindNoDisturbTimeEnd) {
        this.receiveWwPcOnline = receiveWwPcOnline;
        this.keepOnline = keepOnline;
        this.pushWwPcOnline = pushWwPcOnline;
        this.nonPushAtNight = nonPushAtNight;
        this.msgRemindNoDisturbType = msgRemindNoDisturbType;
        this.msgRemindNoDisturbTimeStart = msgRemindNoDisturbTimeStart;
        this.msgRemindNoDisturbTimeEnd = msgRemindNoDisturbTimeEnd;
    }

    @Override
    public String toString() {
        // Prints two fields under short labels (receiveWwPcOL, pushWwPcOL) and quotes both time
        // strings, so a null start prints as 'null'.
        return "YWCommonSettingsModel{" +
                "keepOnline=" + keepOnline +
                ", receiveWwPcOL=" + receiveWwPcOnline +
                ", pushWwPcOL=" + pushWwPcOnline +
                ", nonPushAtNight=" + nonPushAtNight +
                ", msgRemindNoDisturbType=" + msgRemindNoDisturbType +
                ", msgRemindNoDisturbTimeStart='" + msgRemindNoDisturbTimeStart + '\'' +
                ", msgRemindNoDisturbTimeEnd='" + msgRemindNoDisturbTimeEnd + '\'' +
                '}';
    }
}

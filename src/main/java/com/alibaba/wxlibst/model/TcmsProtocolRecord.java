/*
 * Extends BaseStatisticData with the interface and method names of a push packet, and stamps each
 * record with the current time when it is created. toString shows the time through the inherited
 * dateFormat, then the direction, the names and the seqId.
 */
package com.alibaba.wxlibst.model;

import unnamed.BaseStatisticData;

/**
 * One push-channel (tcms) packet seen in the log: direction, interface, method and seqId.
 */
public class TcmsProtocolRecord extends BaseStatisticData {
    private String interfaceName;
    private String methodName;

    public TcmsProtocolRecord() {
        this.setTime(System.currentTimeMillis());
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TcmsProtocolRecord{");
        sb.append(dateFormat.format(getTime()));
        // Send is padded with spaces to the width of Receive, so log lines line up.
        sb.append(isSend() ? ", Send   " : ", Receive");
        sb.append(", interface=").append(interfaceName);
        sb.append(", method=").append(methodName);
        sb.append(", seqId=").append(getSeqId());
        sb.append('}');
        return sb.toString();
    }
}

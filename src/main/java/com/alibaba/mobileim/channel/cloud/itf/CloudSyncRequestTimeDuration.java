/*
 * A plain start/end pair. The no-argument constructor leaves both ends at 0, and the setters do
 * not check that the start lies before the end.
 */
package com.alibaba.mobileim.channel.cloud.itf;

/**
 * A time range of roaming messages already fetched from the server, in seconds.
 */
public class CloudSyncRequestTimeDuration {
    private long startTime;
    private long endTime;

    public CloudSyncRequestTimeDuration() {
    }

    public CloudSyncRequestTimeDuration(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}

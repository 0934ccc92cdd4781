/*
 * Abstract base for statistic records. It holds a sequence id, a timestamp and a sent-to-server
 * flag, each with a plain getter and setter, and makes every subclass supply its own toString.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class BaseStatisticData {

    //record if has be sent to server
    private boolean isSend;
    private long seqId;
    private long time;

    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.getDefault());

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean send) {
        isSend = send;
    }

    public long getSeqId() {
        return seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Declared abstract, so each concrete subclass must give its own text form.
     */
    abstract public String toString();
}

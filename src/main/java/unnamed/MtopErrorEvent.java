/*
 * Immutable error event carrying the failed request's type, return code and message; only the type
 * has a getter, and the code and message show up only in toString.
 */
package unnamed;

/**
 * Posted on the EventBus when an mtop request fails; requestType tells which request it was.
 */
public class MtopErrorEvent extends BaseEvent {
    private int requestType;
    private String retCode;
    private String retMsg;

    public MtopErrorEvent(int requestType, String retCode, String retMsg) {
        super(false);
        this.requestType = requestType;
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    public int getRequestType() {
        return requestType;
    }

    @Override
    public String toString() {
        return "MtopErrorEvent[" + requestType + " " + retCode + " " + retMsg + "]";
    }
}

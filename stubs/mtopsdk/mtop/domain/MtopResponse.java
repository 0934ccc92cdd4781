// Stand-in for the mtop SDK (mtopsdk, not on Maven Central): the answer of one mtop call, see
// mtopsdk.mtop.intf.Mtop.
package mtopsdk.mtop.domain;

public class MtopResponse {
    private final String retCode;
    private final String retMsg;
    private final String body;

    public MtopResponse(String retCode, String retMsg, String body) {
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.body = body;
    }

    public boolean isApiSuccess() {
        return "SUCCESS".equals(retCode);
    }

    public String getRetCode() {
        return retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    /** The whole answer, JSON: {"api":..,"v":..,"ret":["CODE::message"],"data":{..}}. */
    public String getBody() {
        return body;
    }
}

/*
 * Immutable wrapper around the raw reply text; callers must handle a null result, meaning a
 * timeout, before parsing it.
 */
package unnamed;

/**
 * Answer of the push service to a VConnManager request: the "data" text the command's Action
 * replied with (an ApiResult in JSON), null when the service did not answer in time.
 */
public class ServerResponse {
    private final String result;

    public ServerResponse(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}

/*
 * Holds a numeric result code and its message text, both set only through the constructor.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * 返回码及消息的封装
 *
 */
public class ResponseStatus {
    private int code;
    private String msg;
    private static Map<Integer, String> messageTable = new HashMap<Integer, String>();

    public ResponseStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}

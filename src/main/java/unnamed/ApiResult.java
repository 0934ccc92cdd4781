/*
 * Generic envelope with mutable code, data and msg; a default-constructed result has code 0 and
 * counts as a success until setCode changes it.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a push command: code 0 is success, data the payload, msg the error text. toString is
 * the JSON the push service replies with ({"code":..,"data":..,"msg":..}).
 */
public class ApiResult<T> {

    private int code;
    private T data;
    private String msg;

    public ApiResult() {
    }

    public ApiResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // Null data and msg are left out, so new ApiResult(1, "busy") prints
            // {"code":1,"msg":"busy"}.
            if (data != null) {
                // data is stored as given; JSONObject writes its own value types as JSON and other
                // objects as their toString text.
                json.put("data", data);
            }
            if (msg != null) {
                json.put("msg", msg);
            }
        } catch (JSONException e) {
            // keys are non-null and values are not NaN: not reached
        }
        return json.toString();
    }
}

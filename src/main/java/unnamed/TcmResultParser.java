package unnamed;

import org.json.JSONObject;

public abstract class TcmResultParser<T> {

    public ApiResult<T> parse(String content) {
        ApiResult<T> result = null;
        try {
            JSONObject json = new JSONObject(content);
            result = new ApiResult<T>();
            result.setCode(json.getInt("code"));
            if (json.has("data")) {
                result.setData(convertData(json.get("data")));
            }
            if (json.has("msg")) {
                result.setMsg(json.getString("msg"));
            }
        } catch (Exception e) {
            Logger.logErrorThrowable("TCMResultParser", e);
        }
        return result;
    }

    protected abstract T convertData(Object data);
}

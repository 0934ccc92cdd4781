// Stand-in for fastjson (com.alibaba.fastjson): the unchecked exception its parsers throw.
package com.alibaba.fastjson;

public class JSONException extends RuntimeException {

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}

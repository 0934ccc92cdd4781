/*
 * Each parameter is kept twice, once in the string map and once in the JSON object, and subclasses
 * keep the two in step by writing both on every put.
 */
package com.alibaba.mobileim.channel.cloud.itf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Parameters of a cloud request in both forms: params (string values, for HTTP) and jsonObject
 * (for the TCP channel). Subclasses add their fields to both.
 */
public class CloudBaseRequest {

    protected Map<String, String> params = new HashMap<String, String>();
    protected JSONObject jsonObject = new JSONObject();
}

/*
 * Rebuilds the request echoed inside a server reply as a method name plus a flat map of string
 * parameters.
 */
package com.melvelia.multilocksdk.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class BaseRequest {
    private String method;
    private HashMap<String, String> params;

    public BaseRequest(String method, HashMap<String, String> params) {
        this.method = method;
        this.params = params;
    }

    public static BaseRequest parse(JSONObject request) {
        if (request == null) {
            return null;
        }
        // Absent keys give an empty method and an empty map rather than null.
        String method = request.optString("method");
        HashMap<String, String> map = new HashMap<String, String>();
        JSONObject params = request.optJSONObject("params");
        Iterator<String> keys = params == null ? Collections.<String>emptyIterator() : params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns any non-string value into text, so a nested object {"a":1} is stored
            // as its JSON string.
            map.put(key, params.optString(key));
        }
        return new BaseRequest(method, map);
    }

    public String getMethod() {
        return method;
    }

    public HashMap<String, String> getParams() {
        return params;
    }
}

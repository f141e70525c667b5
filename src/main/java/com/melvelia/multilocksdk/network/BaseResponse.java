/*
 * Parses a server reply envelope into status, echoed request, error, response text and api
 * metadata. parse reads the top-level keys once and hands the nested request and error objects to
 * BaseRequest.parse and BaseError.parseServerError; the getters then return those stored values.
 */
package com.melvelia.multilocksdk.network;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {
    private String status;
    private BaseRequest baseRequest;
    private String response;
    private BaseError error;
    private JSONObject api;
    private String version;
    private String name;
    private long time;

    public BaseResponse(String status, BaseRequest baseRequest, String response, BaseError errorRequest, JSONObject api, String version, String name, long time) {
        this.status = status;
        this.baseRequest = baseRequest;
        this.response = response;
        error = errorRequest;
        this.api = api;
        this.version = version;
        this.name = name;
        this.time = time;
    }

    public BaseError getError() {
        return error;
    }

    public BaseRequest getBaseRequest() {
        return baseRequest;
    }

    /**
     * Returns null when the text is not a JSON object, after printing the stack trace, so callers
     * must check for null before use.
     */
    public static BaseResponse parse(String data) {
        BaseResponse response = null;
        try {
            JSONObject object = new JSONObject(data);
            String status = object.optString("status");
            BaseRequest request = BaseRequest.parse(object.optJSONObject("request"));
            BaseError errorRequest = BaseError.parseServerError(object.optJSONObject("error"));
            String responseValue = object.optString("response");
            JSONObject api = object.optJSONObject("api");
            // Without an api object, version and name become empty strings and time becomes 0, so
            // a missing block never leaves these fields null.
            String version = api == null ? "" : api.optString("version");
            String name = api == null ? "" : api.optString("name");
            long time = api == null ? 0 : api.optLong("timestamp");
            response = new BaseResponse(status, request, responseValue, errorRequest, api, version, name, time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    public String getStatus() {
        return status;
    }

    public JSONObject getApi() {
        return api;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    /**
     * Compares exactly and case-sensitively, so "Success" counts as failure; a status read by
     * parse is never null because optString yields an empty string.
     */
    public boolean isSuccess() {
        return status.equals("success");
    }

    public String getRespond() {
        return response;
    }
}

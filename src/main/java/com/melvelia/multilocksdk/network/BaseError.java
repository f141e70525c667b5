/*
 * Holds an error as a string code and a message; the int constructor stores its code as decimal
 * text, so 404 and "404" read the same through getCode.
 */
package com.melvelia.multilocksdk.network;

import org.json.JSONObject;

public class BaseError {
    private String code;
    private String msg;

    public BaseError(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public BaseError(int code, String msg) {
        this.code = String.valueOf(code);
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    /**
     * Returns null for a null object; a missing code or message key becomes an empty string.
     */
    public static BaseError parseServerError(JSONObject error) {
        return error == null ? null : new BaseError(error.optString("code"), error.optString("message"));
    }

    public static BaseError parseCommmError(int code, String msg) {
        return new BaseError(code, msg);
    }

    public String getMsg() {
        return msg;
    }

    public boolean isServerError() {
        return false;
    }
}

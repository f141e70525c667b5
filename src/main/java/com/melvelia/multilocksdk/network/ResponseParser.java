/*
 * Pulls single fields out of JSON reply text and turns some into bytes. Most readers go through
 * parseString, which yields an empty string for null or empty text, invalid JSON or a missing key,
 * so callers never get null or a JSON exception from it. parseResponds instead hands the whole
 * text to BaseResponse.parse.
 */
package com.melvelia.multilocksdk.network;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Hex;

public class ResponseParser {

    public static final String FALSE = "false";
    private static final String TAG = ResponseParser.class.getSimpleName();
    public static final String ERROR = "error";
    public static final String MESSAGE = "message";
    public static final String CODE = "code";
    public static final String RESULT = "result";
    public static final String TIMESTAMP = "timestamp";
    public static final String ADMIN="Admin";

    public static final String BRAND = "Brand";

    public static String ParseBrandRespond(String result) {
        return parseString(result, BRAND);
    }

    public static byte[] GetPublicKey(String respond) {
        final String pubKey = parseString(respond, "pubkey");
        // A missing key gives an empty string, which hex-decodes to an empty array rather than
        // null.
        return Hex.decode(pubKey);
    }

    private static String parseString(String result, String key)
    {
        if(result!=null && result.length()>0)
        {
            try
            {
                JSONObject jo=new JSONObject(result);

                // optString converts numbers and booleans to text, so {"token":5} gives "5".
                return jo.optString(key);
            }
            catch(JSONException e)
            {
                Log.d(TAG, e.getMessage());
            }
        }

        return "";
    }


    public static String GetToken(String result) {
        return parseString(result, "token");
    }

    public static final String USER_ROLE="user_role";

    public static String getLockName(String result) {
        return parseString(result, "lock_name");
    }


    public static final String OWNER="Owner";
    public static final String USER="User";

    public static byte[] parseEkey(String result) {
        return Hex.decode(parseString(result, PostBuilder.EKEY));
    }

    /**
     * Works like MessageBuilder's version: lines are joined with their breaks removed and the
     * reader is closed in finally.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            bufferedReader.close();
        }
        return result;

    }

    public static final String PROVIDER_ID="provider_id";

    public static byte[] getUserName(String result) {
        // Reads key_id as Base64 text; a missing field decodes to an empty array.
        return Base64.decode(parseString(result, PostBuilder.USER_LOCK_ID), Base64.DEFAULT);
    }

    private static int parseInteger(String result, String key) {
        return 0;
    }

    public static boolean isError(String response) {
        // Matches "false" in any case, and a JSON boolean false also reads as "false" through
        // optString; an unreadable reply yields "" and so counts as no error.
        return parseString(response, RESULT).equalsIgnoreCase(FALSE);
    }

    private static boolean isEmpty(Object object) {
        return object == null || (object instanceof String && ((String) object).length() == 0);
    }
    private static boolean parseBoolean(String result, String key)
    {
        if(result != null && result.length() > 0)
        {
            try
            {
                JSONObject jo=new JSONObject(result);

                return jo.optBoolean(key);
            }
            catch(JSONException e)
            {
                Log.d(TAG, e.getMessage());
            }
        }

        return false;
    }


    private static String getLockSn(String json) {
        return parseString(json, PostBuilder.LOCK_SN);
    }

    /**
     * Returns null when the text is not valid JSON, as BaseResponse.parse does.
     */
    public static BaseResponse parseResponds(String response) {
        return BaseResponse.parse(response);
    }

}

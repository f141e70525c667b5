/*
 * Holds the endpoint URLs and parameter keys for the online API and builds the string maps that
 * OnlineManager posts. Byte arrays such as the app id are sent as Base64 text, and encodeValues
 * percent-encodes the values when PostCommandVolley's request hands them to Volley. Every builder
 * returns a new HashMap, so callers may add keys, as getUsers does.
 */
package com.melvelia.multilocksdk.network;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.melvelia.multilocksdk.objects.OnlineUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PostBuilder {

    private static final String AUTH_CODE = "auth_token";

    /**
     * The web server: the system property "multilocksdk.server" when it is set (runs and tests
     * point it at a server on this machine), otherwise the given address.
     */
    public static final String SERVER = System.getProperty("multilocksdk.server", "https://203.0.113.10");

    /**
     * Endpoint URLs are fixed when the class loads, so the server property must be set before any
     * of these constants are first read.
     */
    public static final String SMS_INIVTE=SERVER + "/index.php/api/getKeyByInviteRequest";
    public static final String GET_KEY_AUTH=SERVER + "/index.php/api/getKeyByAuthRequest";

    public static final String SERVER_ADDRESS = SERVER + "/index.php/api/";

    public static final String GET_LOCKS=SERVER_ADDRESS + "getLocksRequest";
    public static final String GET_USERS=SERVER_ADDRESS + "getUsersRequest";
    public static final String OLD_REGISTER=SERVER_ADDRESS+"set_owner_14";
    public static final String GET_BRAND = SERVER + "/index.php/api/get_brand";
    public static final String PIN = "PIN";
    public static final String SERIAL = "SERIAL";

    public static final String EMAIL = "email";
    public static final String USER_LOCK_ID = "key_id";

    public static final String LOCK_SN = "lock_sn";

    public static final String APP_ID = "appid";
    public static final String PASSWORD = "pass";
    public static final String TOKEN = "token";

    public static final String PUBKEY = "pubkey";
    public static final String PHONE_1 = "phone_1";
    public static final String INVITATION_TOKEN = "invite_token";
    public static final String LOCK_NAME = "lock_name";

    // characters left unescaped by Uri.encode
    public static final String ALLOWED_URI_CHARS="@#&=*+-_.,:!?()/~'%";

    public static final String QUESTION_MARK = "?";

    /**
     * Sends the serial with a fixed PIN value; these keys have no equals sign, unlike
     * PostBranding's, because Volley writes the separator when it builds the form body.
     */
    public static Map<String, String> BuildGetBrand(String serial)
    {
        Map<String, String> map = new HashMap<>();
        map.put(SERIAL, serial);
        map.put(PIN, "112233445566");
        return map;
    }

    @NonNull
    private static String parseByteArray(byte[] arr) {
        // Base64.DEFAULT wraps long output and ends it with a newline, and that newline becomes
        // part of the posted value.
        return Base64.encodeToString(arr, Base64.DEFAULT);
    }

    /**
     * Replaces each value in the given map itself and returns that same map; characters in
     * ALLOWED_URI_CHARS, including '%', are left as they are, so "a b" becomes "a%20b".
     */
    public static Map<String, String> encodeValues(Map<String, String> map){
        Set<String> keys = map.keySet();
        // Only values are replaced under existing keys, so the key set does not change while it is
        // iterated.
        for(String key : keys){
            map.put(key, Uri.encode(map.get(key) ,ALLOWED_URI_CHARS));
        }
        return map;
    }

    public static Map<String, String> BuildGetKeyInvitation(String token, byte[] appID) {
        Map<String, String> map = new HashMap<>();
        map.put(APP_ID, parseByteArray(appID));
        map.put(INVITATION_TOKEN, token);
        return map;
    }

    public static Map<String, String>BuildGetKeyAuth(String token, String email, String password, String phone, byte[] appid) {
        Map<String, String> map = new HashMap<>();
        map.put(APP_ID, parseByteArray(appid));
        map.put(AUTH_CODE, token);
        map.put(PASSWORD, password);
        map.put(PHONE_1, phone);
        map.put(EMAIL, email);
        return map;
    }

    public static Map<String, String> baseRequest(byte[] appId, String email, String pass) {
        Map<String, String> map = new HashMap<>();
        map.put(PASSWORD, pass);
        map.put(EMAIL, email);
        map.put(APP_ID, parseByteArray(appId));
        return map;
    }

    public static Map<String, String> getUsers(byte[] appId, String email, String pass, String sn) {
        Map<String, String> map = baseRequest(appId, email, pass);
        map.put(LOCK_SN, sn);
        return map;
    }

    private static String parseBoolean(boolean value) {
        return value ? "1" : "0";
    }

    public static final String EKEY = "ekey";

    /**
     * Uses the literal keys "phone" and "password" rather than PHONE_1 and PASSWORD, and sends a
     * null serial as an empty string.
     */
    public static Map<String, String> BuildOldRegister(OnlineUser user, String sn) {
        HashMap<String,String> map=new HashMap<String,String>();
        map.put(EMAIL,user.getEmail());
        map.put("phone",user.getPhone());
        map.put("first_name", user.getUserName());
        map.put("password", user.getPassword());
        map.put(LOCK_SN, sn == null ? "" : sn);
        return map;
    }
}

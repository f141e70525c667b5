/*
 * Builds the brand lookup URL for a serial and reads the brand from the server's JSON reply.
 */
package com.melvelia.multilocksdk.network;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PostBranding {
    private static final String GET_BRAND = PostBuilder.SERVER + "/index.php/api/get_brand";
    /**
     * Names include the equals sign because MessageBuilder appends the encoded value straight
     * after the name.
     */
    public static final String SERIAL = "SERIAL=";
    public static final String PIN = "PIN=";

    public static String buildParams(String serial) {
        ArrayList<BasicNameValuePair> arr=new ArrayList<>();
        arr.add(new BasicNameValuePair(SERIAL, serial));
        arr.add(new BasicNameValuePair(PIN, "112233445566"));
        return MessageBuilder.BuildMassage(GET_BRAND, arr);
    }

    private static final String BRAND = "Brand";
    /**
     * Returns the Brand value when SUCCESS is true and "default" when it is false; null or empty
     * input, bad JSON or a missing SUCCESS key (getBoolean throws) leave the empty string.
     */
    public static String ParseJson(String result) {
        String brand = "";
        if(result!=null && result.length()>0)
        {
            try
            {
                JSONObject jo=new JSONObject(result);

                if (jo.getBoolean("SUCCESS"))
                    brand =jo.optString(BRAND);
                else
                    brand = "default";

            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }

        }

        return brand;
    }
}

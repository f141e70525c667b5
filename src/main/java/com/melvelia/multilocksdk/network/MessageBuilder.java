/*
 * Builds an encoded query URL from name/value pairs and reads a stream into one string.
 */
package com.melvelia.multilocksdk.network;

import android.net.Uri;
import android.util.Log;

import com.melvelia.multilocksdk.managers.LockManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public abstract class MessageBuilder {
    // characters left unescaped by Uri.encode
    public static final String ALLOWED_URI_CHARS="@#&=*+-_.,:!?()/~'%";

    public static final String QUESTION_MARK = "?";
    public static final String AND = "&";

    /**
     * Each name is written as given and must carry its own separator, since only the value is
     * encoded: name "SERIAL=" with value "a b" after base "X" gives "X?SERIAL=a%20b".
     */
    public static String BuildMassage(String access, ArrayList<BasicNameValuePair>arr) {

        StringBuilder msgUrl=new StringBuilder(access+MessageBuilder.QUESTION_MARK);
        for (int i=0;i<arr.size();i++)
        {
            msgUrl.append(arr.get(i).getName() + Uri.encode(arr.get(i).getValue()));

            if((arr.size()-1)>i) msgUrl.append(MessageBuilder.AND);


        }
        // The percent sign is in the allowed set, so the escapes from the value encoding are kept
        // instead of becoming %25.
        String encode = Uri.encode(msgUrl.toString(), ALLOWED_URI_CHARS);
        Log.d(LockManager.TAG, encode);

        return Uri.encode(encode, ALLOWED_URI_CHARS);	//encoded twice
    }

    /**
     * readLine drops line breaks, so "a\nb" comes back as "ab"; the reader is closed even when
     * reading fails.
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
}

/*
 * Posts form parameters to a URL with Volley and passes the raw reply text to a single handler.
 * sendPostRequest first cancels pending requests to the same URL, copies the map with nulls made
 * empty, then queues a CustomStringRequest whose getParams encodes the values through PostBuilder.
 * Both success and error end in handler.onResult.
 */
package com.melvelia.multilocksdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melvelia.multilocksdk.interfaces.IDataHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PostCommandVolley {


    public static final String TAG = PostCommandVolley.class.getSimpleName();
    /**
     * Fifty seconds per attempt; DefaultRetryPolicy grows the timeout by the backoff multiplier on
     * each retry.
     */
    private static final int MY_SOCKET_TIME_OUT_MS = 50000;

    private RequestQueue queue;
    private IDataHandler handler;

    public PostCommandVolley(Context context, IDataHandler handler) {
        this.handler = handler;
        queue = Volley.newRequestQueue(context);
    }

    public RequestQueue getQueue() {
        return queue;
    }

    /**
     * Matches on the URL, so it cancels every queued request to that endpoint whatever its
     * parameters.
     */
    public void cancelTask(@NonNull final String url) {
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return url.equals(request.getUrl());
            }
        });
    }


    public CustomStringRequest sendPostRequest(final String url, Map<String, String> map) {

        // Cancelling first means only the latest request to an endpoint can reach the handler.
        cancelTask(url);

        final Map<String, String> entity = replaceNullWithEmpty(map);
        CustomStringRequest request = new CustomStringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String data) {
                Log.d(TAG, "onResponse " + data);
                handler.onResult(data);
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors reach the same callback as data, as the error's toString text, so a
                // handler cannot tell them apart by type alone.
                handler.onResult(error == null ? null : error.toString());
            }

        }, entity);

        request.setTag(url);

        request.setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIME_OUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

        // only the keys are logged, the values carry credentials
        Log.d(TAG, url + (entity == null ? " NO ENTITY" : "\nENTITY KEYS:" + Arrays.toString(entity.keySet().toArray())));

        return request;
    }


    /**
     * Each null value becomes an empty string before the request is built, so {phone=null} is
     * posted as phone=.
     */
    private Map<String, String> replaceNullWithEmpty(Map<String, String> map) {
        HashMap<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            params.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return params;
    }

    class CustomStringRequest extends StringRequest {
        private final Map<String, String> map;

        public CustomStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> map) {
            super(method, url, listener, errorListener);
            this.map = map;
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // When the server answered with a body, the error is replaced by one whose message is
            // that body text, which onErrorResponse then forwards.
            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                volleyError = new VolleyError(new String(volleyError.networkResponse.data));
            }
            return volleyError;
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            return PostBuilder.encodeValues(map);
        }
    }
}

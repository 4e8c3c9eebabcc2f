/*
 * The base class for API requests. It passes the success listener on to OkRequest, and when a
 * failed response's body parses as a JSON object with a code key, the error listener receives an
 * ApiError instead of the plain VolleyError.
 */
package com.talderex.volley.toolbox;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.talderex.volley.OkRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * A request to the API; an error answer whose body holds a code becomes an ApiError.
 */
public abstract class ApiRequest<T> extends OkRequest<T> {

    public ApiRequest(int method, String url, Listener<T> listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        setReseponseListener(listener);
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            try {
                JSONObject error = new JSONObject(new String(volleyError.networkResponse.data,
                        Charset.forName("utf-8")));
                // A JSON body without a code key, or a body that is not JSON at all, falls
                // through, and the original error is returned unchanged.
                if (error.has("code")) {
                    return new ApiError(volleyError.networkResponse, error);
                }
            } catch (JSONException e) {
                // not an API error body
            }
        }
        return volleyError;
    }
}

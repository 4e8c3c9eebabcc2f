/*
 * A VolleyError that carries the parsed JSON body of an API error answer and its code field, which
 * is 0 when that field is missing or not numeric.
 */
package com.talderex.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * An error answer of the API: its body {"code": N, ...}.
 */
public class ApiError extends VolleyError {

    public int code;

    public JSONObject error;

    public ApiError(NetworkResponse response, JSONObject error) {
        super(response);
        this.error = error;
        this.code = error.optInt("code");
    }
}

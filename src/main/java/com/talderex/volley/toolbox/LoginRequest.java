/*
 * Builds POST requests to the login URL that send either a name and password or a login code as
 * form fields, and parses the JSON answer into a Session. Both public methods share create(), so
 * they differ only in the form fields they add. The caller still has to add the returned request
 * to a queue.
 */
package com.talderex.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talderex.volley.OkRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Logs in with a name and password, or with the code the register page hands back.
 */
public class LoginRequest {

    static final String URL_LOGIN = "https://api.things.example/api/account/login";

    public OkRequest<Session> login(String user, String password, Listener<Session> listener,
            ErrorListener errorListener) {
        return create(listener, errorListener).form("name", user).form("password", password);
    }

    public OkRequest<Session> loginWithCode(String code, Listener<Session> listener,
            ErrorListener errorListener) {
        return create(listener, errorListener).form("login_code", code);
    }

    private OkRequest<Session> create(Listener<Session> listener, ErrorListener errorListener) {
        return new ApiRequest<Session>(Method.POST, URL_LOGIN, listener,
                errorListener) {

            @Override
            protected Response<Session> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The result is passed with no cache entry, so Volley never caches a login
                    // answer. A body that is not a JSON object reaches the error listener as a
                    // ParseError.
                    return Response.success(new Session(new JSONObject(new String(response.data,
                            Charset.forName("utf-8")))), null);
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
    }
}

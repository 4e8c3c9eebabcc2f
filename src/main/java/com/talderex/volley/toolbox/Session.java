/*
 * Holds the user id and access token of a login, read from a JSON object and written back to one
 * by toJson().
 */
package com.talderex.volley.toolbox;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A logged-in user: the user id and the access token that auth() requests send.
 */
public class Session implements Serializable {

    private static final long serialVersionUID = 1L;

    public long userId;

    public String accessToken;

    /**
     * Reads the login answer, {"user_id": N, "access_token": "..."}.
     */
    public Session(JSONObject json) {
        userId = json.optLong("user_id");
        // A missing user_id gives 0, and a missing access_token gives null.
        accessToken = json.optString("access_token", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", userId);
            // Putting a null token removes the key, so such a session writes only user_id.
            json.put("access_token", accessToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}

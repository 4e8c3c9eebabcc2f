/*
 * Numeric error codes shared by the network layer, and a reader for the code in a JSON error body.
 */
package com.galdavio.ing.network;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkError {

    public static final int SERVER_ERROR = 500;
    public static final int INVALID_ACCESS_TOKEN = 103;
    public static final int INVALID_USER_PASSWORD = 120;
    public static final int INVALID_THING = 11002;
    public static final int TIMEOUT = 400;
    public static final int NO_CONNECTION = 404;
    public static final int DISBANDED_GROUP_CHAT = 11003;
    public static final int DISBANDED_USER = 11004;
    public static final int DISBANDED_BY_OTHER = 11005;

    /**
     * Returns 0 when the body has no numeric "code" field, and throws JSONException when the body
     * is not a JSON object.
     */
    public static int parse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        return object.optInt("code", 0);
    }
}

/*
 * Turns a failed request into a user-facing message from string resources. Raw response bodies,
 * Volley errors and bare codes all end up in the two-argument getErrorString, whose switch maps
 * each known code to a resource and everything else to the generic error text. Volley's
 * connection, timeout and server error classes are first mapped onto the matching NetworkError
 * codes.
 */
package com.galdavio.ing.network;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talderex.volley.toolbox.ApiError;
import com.galdavio.ing.R;
import com.galdavio.ing.utils.Res;
import com.galdavio.ing.utils.TimeUtils;

import natalya.log.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkErrorHelper {

    private static final String TAG = NetworkErrorHelper.class.getSimpleName();

    public static String getErrorString(String networkResponse) {

        // Stays 0 if the body cannot be parsed, which falls through to the generic error message.
        int code = 0;
        try {
            code = NetworkError.parse(networkResponse);
        } catch (JSONException e) {
            NLog.e(TAG, e);
        }

        return getErrorString(code);
    }

    public static String getErrorString(VolleyError error) {
        String errorStr;

        if (error instanceof ApiError) {
            // An ApiError passes its JSON along as well, so the DISBANDED_USER case can read its
            // expiry from it.
            errorStr = getErrorString(((ApiError) error).code, ((ApiError) error).error);
        } else {
            if (error instanceof NoConnectionError) {
                errorStr = getErrorString(NetworkError.NO_CONNECTION);
            } else if (error instanceof TimeoutError) {
                errorStr = getErrorString(NetworkError.TIMEOUT);
            } else if (error instanceof ServerError) {
                errorStr = getErrorString(NetworkError.SERVER_ERROR);
            } else {
                // Any other kind of Volley error gets the generic message without a code lookup.
                errorStr = Res.getString(R.string.error);
            }
        }

        return errorStr;
    }

    public static String getErrorString(int errorCode) {
        return getErrorString(errorCode, null);
    }

    /**
     * Codes that are not listed, including 0 and INVALID_ACCESS_TOKEN, produce the generic error
     * text.
     */
    public static String getErrorString(int errorCode, JSONObject jsonObject) {
        String errorString;
        switch (errorCode) {
            case NetworkError.INVALID_USER_PASSWORD :
                errorString = Res.getString(R.string.invalid_user_password);
                break;
            case NetworkError.INVALID_THING:
                errorString = Res.getString(R.string.thing_deleted);
                break;
            case NetworkError.DISBANDED_GROUP_CHAT:
                errorString = Res.getString(R.string.chat_deleted);
                break;
            case NetworkError.DISBANDED_BY_OTHER:
                errorString = Res.getString(R.string.user_disbanded_by_other);
                break;
            case NetworkError.TIMEOUT:
                errorString = Res.getString(R.string.reponse_timeout);
                break;
            case NetworkError.NO_CONNECTION:
                errorString = Res.getString(R.string.no_connection);
                break;
            case NetworkError.SERVER_ERROR:
                errorString = Res.getString(R.string.server_error);
                break;
            case NetworkError.DISBANDED_USER :
                // -1 marks an unknown expiry. With no jsonObject, or no "extra" object inside it,
                // time stays -1; a missing "extra" makes optJSONObject return null, and the
                // exception that follows is caught here.
                long time = -1;
                try {
                    if (jsonObject != null) {
                        time = jsonObject.optJSONObject("extra").optLong("expires_in", -1);
                    }
                } catch (Exception e) {
                    NLog.e(TAG, e);
                }
                // A negative time, whether it was missing or sent as negative, gives the plain
                // message; otherwise TimeUtils formats the expiry into the longer message.
                if (time < 0) {
                    errorString = Res.getString(R.string.user_disbanded);
                } else {
                    errorString = Res.getString(R.string.user_disbanded_until, TimeUtils.getDateString(time));
                }
                break;
            default:
                errorString = Res.getString(R.string.error);
                break;
        }

        return errorString;
    }
}

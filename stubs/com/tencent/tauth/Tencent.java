// Stand-in for the QQ SDK's Tencent (the SDK is not served): signs in with the openid and token
// of the system properties qq.openid and qq.token, cancels when either is unset, and fails
// (onError) when the system property qq.error is set.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Ignores scope and calls the listener before login returns, with no login screen, unlike the
     * QQ SDK, which opens QQ's authorization and reports the result later.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        String openId = System.getProperty("qq.openid");
        String token = System.getProperty("qq.token");
        Log.d("Tencent", "login " + mAppId + " openid=" + openId);
        if (System.getProperty("qq.error") != null) {
            listener.onError(new UiError());
            return 0;
        }
        if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(token)) {
            listener.onCancel();
            return 0;
        }
        mOpenId = openId;
        mAccessToken = token;
        JSONObject values = new JSONObject();
        try {
            values.put("openid", openId).put("access_token", token).put("expires_in", 86400);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onComplete(values);
        return 0;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}

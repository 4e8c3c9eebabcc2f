// Stand-in for the Weibo SDK's WeiboAuth (the SDK is not served): signs in with the uid and token
// of the system properties weibo.uid and weibo.token, and cancels when either is unset.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class WeiboAuth {

    public static class AuthInfo {
        final String appKey;

        public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
            this.appKey = appKey;
        }
    }

    private final AuthInfo mAuthInfo;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        this(context, new AuthInfo(context, appKey, redirectUrl, scope));
    }

    public WeiboAuth(Context context, AuthInfo authInfo) {
        mAuthInfo = authInfo;
    }

    public void anthorize(WeiboAuthListener listener) {
        String uid = System.getProperty("weibo.uid");
        String token = System.getProperty("weibo.token");
        Log.d("WeiboAuth", "authorize " + mAuthInfo.appKey + " uid=" + uid);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            listener.onCancel();
            return;
        }
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", token);
        values.putString("expires_in", "86400");
        listener.onComplete(values);
    }
}

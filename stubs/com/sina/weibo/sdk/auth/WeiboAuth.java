// Stand-in for the Weibo SDK's WeiboAuth (the SDK is not served): signs in with the uid and token
// of the system properties weibo.uid and weibo.token, cancels when either is unset, and fails
// (onWeiboException) when the system property weibo.error is set.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboAuth {

    public static class AuthInfo {
        final String appKey;

        /**
         * Only appKey is kept. context, redirectUrl and scope are ignored here, while the Weibo
         * SDK's AuthInfo keeps them for sign-in.
         */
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
        if (System.getProperty("weibo.error") != null) {
            listener.onWeiboException(new WeiboException());
            return;
        }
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

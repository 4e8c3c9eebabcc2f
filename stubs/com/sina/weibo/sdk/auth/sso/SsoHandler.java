// Stand-in for the Weibo SDK's SsoHandler (the SDK is not served): no Weibo app here, so it signs
// in the way WeiboAuth does.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

    private final WeiboAuth mWeiboAuth;

    /**
     * The activity goes unused here; the Weibo SDK starts the Weibo app from it.
     */
    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        mWeiboAuth = weiboAuth;
    }

    public void authorize(WeiboAuthListener listener) {
        mWeiboAuth.anthorize(listener);
    }

    /** authorize answers at once, so no result is awaited here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}

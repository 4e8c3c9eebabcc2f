/*
 * Runs a Weibo OAuth login in an embedded WebView and hands the result back to the calling
 * activity. onCreate loads the authorize URL built by getWeiboOAuthUrl, and the WebViewClient set
 * up in buildWebView watches each navigation for the callback prefix. When the callback appears,
 * its fragment is read as a query, and access_token, expires_in and uid go into a RESULT_OK Intent
 * before the activity finishes. Page progress travels from the WebChromeClient through mHandler to
 * the window progress bar. The SDK's WeiboAuth is also started, and its AuthListener returns the
 * SDK bundle as the result when the session is valid.
 */
package com.galdavio.ing.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import natalya.log.NLog;

public class WeiboOAuthActivity extends BaseActivity {
    private static final String TAG = WeiboOAuthActivity.class.getName();

    public static final String URL_WEIBO_OAUTH2_ACCESS_AUTHORIZE = "https://open.weibo.cn/oauth2/authorize";
    
    /**
     * Used both as extra keys in the result Intent and as the query parameter names read from the
     * callback URL.
     */
    public final String KEY_ACCESS_TOKEN = "access_token";

    public final String KEY_EXPIRES_IN = "expires_in";

    public final String KEY_UID = "uid";

    private WebView mWebView;



    /**
     * The what code of the progress messages; mHandler acts on no other code.
     */
    private final int PROGRESS_CHANGED = 3000;

    /**
     * Runs on the thread that created the activity; PROGRESS_CHANGED passes arg1 to the window
     * progress bar, and any other code is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case PROGRESS_CHANGED:
                    setSupportProgress(msg.arg1);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public boolean needLogin() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can only be requested before
        // content is added.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.view_webview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.login_weibo);
        mWebView = (WebView) findViewById(R.id.content);
        buildWebView();
        // From here on, each navigation in the WebView passes through the WebViewClient set in
        // buildWebView.
        mWebView.loadUrl(getWeiboOAuthUrl());

        // The third argument is the same redirect prefix that the WebViewClient checks for.
        WeiboAuth mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY", "http://auth.example/oauth2/callback", "");
        mWeiboAuth.anthorize(new AuthListener());
    }

    private void buildWebView() {
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setAppCacheEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A callback navigation may be caught here or in shouldOverrideUrlLoading; both
                // read the same three parameters and finish with RESULT_OK.
                if (url.startsWith("http://auth.example/oauth2/callback")) {
                    view.stopLoading();
                    // The values come after '#', which Uri treats as a fragment, so turning the
                    // first '#' into '?' lets getQueryParameter read them:
                    // '.../callback#access_token=abc&expires_in=3600&uid=7' yields 'abc', '3600'
                    // and '7'.
                    url = url.replaceFirst("#", "?");
                    Uri aUri = Uri.parse(url);
                    Log.d(TAG, "url=" + aUri.getPath());

                    Intent data = new Intent();
                    // All three values are passed as strings, and a parameter missing from the URL
                    // gives a null extra.
                    data.putExtra(KEY_ACCESS_TOKEN,
                            aUri.getQueryParameter(KEY_ACCESS_TOKEN));
                    data.putExtra(KEY_EXPIRES_IN,
                            aUri.getQueryParameter(KEY_EXPIRES_IN));
                    data.putExtra(KEY_UID, aUri.getQueryParameter(KEY_UID));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://auth.example/oauth2/callback")) {
                    view.stopLoading();
                    url = url.replaceFirst("#", "?");
                    Uri aUri = Uri.parse(url);
                    Log.d(TAG, "url=" + aUri.getPath());

                    Intent data = new Intent();
                    data.putExtra(KEY_ACCESS_TOKEN,
                            aUri.getQueryParameter(KEY_ACCESS_TOKEN));
                    data.putExtra(KEY_EXPIRES_IN,
                            aUri.getQueryParameter(KEY_EXPIRES_IN));
                    data.putExtra(KEY_UID, aUri.getQueryParameter(KEY_UID));
                    setResult(RESULT_OK, data);
                    finish();
                    // Returning true keeps the WebView from loading the callback URL itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Message msg = Message.obtain(mHandler, PROGRESS_CHANGED);
                // WebView progress runs from 0 to 100 while the window progress bar runs up to
                // 10000, so 45 becomes 4500 and 100 fills the bar.
                msg.arg1 = newProgress * 100;
                mHandler.sendMessage(msg);
            }
        });

    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }

    
    public String getWeiboOAuthUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(URL_WEIBO_OAUTH2_ACCESS_AUTHORIZE);
        sb.append("?");
        sb.append("client_id=");
        sb.append("YOUR_WEIBO_APP_KEY");
        sb.append("&response_type=");
        sb.append("code");
        sb.append("&scope=");
        sb.append("follow_app_official_microblog");
        sb.append("&redirect_uri=");
        try {
            sb.append(URLEncoder.encode("http://auth.example/oauth2/callback", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            NLog.e(TAG, e);
        }
        sb.append("&display=");
        sb.append("mobile");

        NLog.d(TAG, sb.toString());
        return sb.toString();
    }
    
    /**
     * Receives the outcome of the SDK authorization started in onCreate.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            // A valid session goes back to the caller as the callback URL's result does. Otherwise a
            // failure text is built, with the returned code appended when it is non-empty.
            if (mAccessToken.isSessionValid()) {
                setResult(RESULT_OK, new Intent().putExtras(values));
                finish();
            } else {
                String code = values.getString("code");
                String message = getString(R.string.connect_fail);
                if (!StringUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
            }
        }

        /**
         * Cancel and SDK errors are ignored: no result is set and the activity stays open.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
        }

    }
}

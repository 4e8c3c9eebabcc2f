/*
 * Runs QQ's OAuth2 implicit-grant login inside a WebView and returns the resulting access token
 * and openid to the caller. The authorize URL asks for response_type=token, so QQ redirects to the
 * callback with the token in the URL fragment. Both WebViewClient hooks watch for that redirect,
 * pull out access_token and pass it to getOpenId. getOpenId queries QQ's "me" endpoint, strips the
 * JSONP wrapper and finishes with the token and openid as the result. Page-load progress is
 * relayed through mHandler to the window progress bar, and the per-activity request queue is
 * cancelled and stopped in onDestroy.
 */
package com.galdavio.ing.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import natalya.log.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class QQOAuthActivity extends BaseActivity  {

    private static final String TAG = QQOAuthActivity.class.getName();

    public static final String URL_QQ_OAUTH2_ACCESS_AUTHORIZE
            = "https://graph.qq.com/oauth2.0/authorize";

    public final String KEY_ACCESS_TOKEN = "access_token";

    public final String KEY_EXPIRES_IN = "expires_in";

    public final String KEY_UID = "uid";
 

    private WebView mWebView;
    /**
     * Private queue created for this activity; requests are tagged with the activity so onDestroy
     * can cancel them before stopping it.
     */
    private RequestQueue mRequestQueue;

    /**
     * Message "what" code used only between onProgressChanged and mHandler.
     */
    private final int PROGRESS_CHANGED = 3000;

    @Override
    public boolean needLogin() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView, or the progress feature cannot be enabled.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.view_webview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.login_qq);

        mWebView = (WebView) findViewById(R.id.content);
        mRequestQueue = OkVolley.newRequestQueue(this);

        buildWebView();

        // buildWebView must run first, so the clients are in place before the first redirect can
        // arrive.
        mWebView.loadUrl(getQQOAuthUrl());
    }

    private void buildWebView() {
        WebSettings ws = mWebView.getSettings();
        // The QQ login page needs JavaScript, popups and DOM storage to work inside the WebView.
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(true);
        ws.setAppCacheEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Only the callback redirect carrying a token is handled; any other page loads
                // normally.
                if (url.startsWith("http://oauth.example/oauth2/callback")
                        && url.contains(KEY_ACCESS_TOKEN)) {
                    // The token sits in the fragment after the last '#', split on '&' into pairs
                    // and on '=' into key and value; for example "#access_token=abc&expires_in=60"
                    // yields "abc".
                    String[] urls = url.split("#");
                    if (urls != null && urls.length > 1) {
                        String[] querys = urls[urls.length - 1].split("&");
                        for (String query : querys) {
                            String[] args = query.split("=");
                            if (args.length > 1
                                    && args[0].equalsIgnoreCase(KEY_ACCESS_TOKEN)) {
                                String accessToken = args[1];
                                getOpenId(accessToken);
                                // Stops the WebView from actually loading the callback page once
                                // the token has been taken.
                                view.stopLoading();
                            }
                        }

                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same parsing as onPageStarted; returning true keeps the WebView from navigating
                // to the callback.
                if (url.startsWith("http://oauth.example/oauth2/callback")
                        && url.contains(KEY_ACCESS_TOKEN)) {
                    String[] urls = url.split("#");
                    if (urls != null && urls.length > 1) {
                        String[] querys = urls[urls.length - 1].split("&");
                        for (String query : querys) {
                            String[] args = query.split("=");
                            if (args.length > 1
                                    && args[0].equalsIgnoreCase(KEY_ACCESS_TOKEN)) {
                                String accessToken = args[1];
                                getOpenId(accessToken);
                                return true;
                            }
                        }

                    }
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
                // WebView reports progress as 0–100, while the window progress bar uses 0–10000;
                // for example 45 becomes 4500.
                msg.arg1 = newProgress * 100;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Exchanges the access token for the user's openid. The token is appended unencoded to the
     * "me" URL.
     */
    private void getOpenId(final String accessToken) {
        clearDialog();
        String url = "https://graph.qq.com/oauth2.0/me?access_token="
                + accessToken;
        JsonRequest<JSONObject> request = new JsonRequest<JSONObject>(
                Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing openid leaves the result unset, so the caller gets the default
                        // cancelled result when the activity finishes.
                        String uid = response.optString("openid", null);
                        clearDialog();
                        if (uid != null) {
                            Intent data = new Intent();
                            data.putExtra(KEY_ACCESS_TOKEN, accessToken);
                            data.putExtra(KEY_UID, uid);
                            setResult(Activity.RESULT_OK, data);
                        }
                        finish();
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On network or parse failure the activity still finishes with RESULT_OK,
                        // but with an "error" extra in place of the token and uid.
                        clearDialog();
                        Intent data = new Intent();
                        data.putExtra("error", "获得用户ID失败");
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                })
        {
            // Overridden because the body is not plain JSON and the base JsonRequest leaves
            // parsing to subclasses.
            @Override
            protected Response<JSONObject> parseNetworkResponse(
                    NetworkResponse response) {

                Response<JSONObject> result = null;
                try {
                    // Decodes with the charset from the response headers; an unknown charset
                    // becomes a ParseError.
                    String json = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    if (VolleyLog.DEBUG) {
                        VolleyLog.d("response:%1$s", json);
                    }

                    // The response is wrapped as JSONP: callback( {...} )
                    json = json.trim().replaceAll("callback\\(", "").trim().replaceAll("\\)", "");

                    // Example: "callback( {\"openid\":\"x\"} )" is reduced to " {\"openid\":\"x\"}
                    // ", which JSONObject parses.
                    result = Response.success(new JSONObject(
                            json), HttpHeaderParser
                            .parseCacheHeaders(response));

                } catch (UnsupportedEncodingException e) {
                    result = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    result = Response.error(new ParseError(je));
                }
                return result;
            }
        };

        // The tag lets cancelAll(this) in onDestroy drop a request that is still in flight.
        request.setTag(this);
        mRequestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView and halts the private queue so no callback touches a finished
        // activity.
        mWebView.destroy();
        mRequestQueue.cancelAll(this);
        mRequestQueue.stop();
        super.onDestroy();
    }

    /**
     * Builds the authorize URL with a token response type, mobile display, the requested scopes
     * and the callback as redirect_uri.
     */
    public String getQQOAuthUrl() {

        StringBuilder sb = new StringBuilder();
        sb.append(URL_QQ_OAUTH2_ACCESS_AUTHORIZE);
        sb.append("?");
        sb.append("client_id=");
        sb.append("YOUR_QQ_APP_ID");
        sb.append("&");
        sb.append("response_type=token");
        sb.append("&");
        sb.append("display=mobile");
        sb.append("&");
        sb.append("scope=get_user_info,add_share,add_t,add_pic_t,check_page_fans,get_fanslist,get_idollist");
        sb.append("&");
        sb.append("redirect_uri=");
        try {
            // Only the redirect is URL-encoded; if UTF-8 were unavailable the error is logged and
            // redirect_uri is left without a value.
            sb.append(URLEncoder.encode("http://oauth.example/oauth2/callback", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            NLog.e(TAG, e);
        }
        return sb.toString();

    }

    /**
     * Created on the main thread with the activity, so progress updates posted from the
     * WebChromeClient are applied on that thread.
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

}

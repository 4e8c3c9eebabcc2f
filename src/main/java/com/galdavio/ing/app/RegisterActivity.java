/*
 * Shows the account registration page in a WebView and returns to the caller once the page
 * redirects to the app's own URL scheme. onCreate injects the WebView, configures it with cookies
 * and cache cleared, and loads a register URL built from the app version, a device id, the channel
 * and a fixed referring page. shouldOverrideUrlLoading catches the scheme URL and hands it back as
 * the result data. The progress indicator runs from onCreate until the first page finishes or
 * fails, and the WebView is detached and destroyed in onDestroy.
 */
package com.galdavio.ing.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.InjectView;
import butterknife.Views;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;

import natalya.log.NLog;
import natalya.util.Utils;

public class RegisterActivity extends BaseActivity {
    private static final String TAG = RegisterActivity.class.getName();

    /**
     * Sent as the "page" parameter of the register URL.
     */
    private static final String REGISTER_REFER = "Login";

    @InjectView(R.id.webview) WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register);

        // Shown before loading starts; hidden only by onPageFinished or onReceivedError.
        showProgressIndicator();

        // Must follow setContentView and precede setWebView, since mWebView is null until
        // injected.
        Views.inject(this);
        getSupportActionBar().setTitle(R.string.page_title_register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setWebView();

        String registerUrl = createRegisterUrl();
        mWebView.loadUrl(registerUrl);
    }

    @Override
    public boolean needLogin() {
        return false;
    }

    private String createRegisterUrl() {
        String version = ThingsApp.getVersionName();
        String did = Utils.generateUUID(this);
        String market = ThingsApp.getDoubanChannel();
        // Fills the placeholders in order: version, device id, channel and the referring page.
        String url = String.format(
                "https://accounts.example/accounts/register?app_name=things_android&schema=doubanthings&app_version=%1$s&did=%2$s&market=%3$s&page=%4$s",
                version, did, market, REGISTER_REFER);

        NLog.v(TAG, "createRegisterUrl() url=" + url);
        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // Starts cookie syncing, then wipes all cookies so the registration page never sees an
        // earlier session.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeAllCookie();
        try {
            // Wrapped because a failure to clear the cache should not stop the page from loading.
            mWebView.clearCache(true);
        } catch (Exception e) {
            // Ignore
        }
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressIndicator();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean ret = false;
                NLog.d(TAG , " shouldOverrideUrlLoading() url " + url);
                // URLs starting with the same value passed as the schema parameter end
                // registration; the full URI is handed back as the result data with RESULT_OK.
                if (url.startsWith("doubanthings")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent();
                    intent.setData(uri);
                    setResult(RESULT_OK, intent);
                    finish();
                    ret = true;
                } else {
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideProgressIndicator();
                view.stopLoading();
                // After an error the page is stopped and the WebView hidden instead of showing the
                // WebView's own error page.
                view.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back steps through the web history first and only leaves the activity when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void destroyViews() {
        ViewGroup viewParent = (ViewGroup) mWebView.getParent();
        // Detaches the WebView from its layout before destroying it; if it has no parent, nothing
        // is destroyed.
        if (viewParent != null) {
            viewParent.removeView(mWebView);
            try {
                mWebView.removeAllViews();
                mWebView.stopLoading();
                mWebView.destroy();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyViews();
    }
}

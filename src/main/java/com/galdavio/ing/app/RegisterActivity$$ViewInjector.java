/*
 * Binds the R.id.webview view found in the given source to RegisterActivity.mWebView, and reset
 * clears that reference back to null.
 */
package com.galdavio.ing.app;

import android.view.View;
import android.webkit.WebView;

import butterknife.Views;

import com.galdavio.ing.R;

public class RegisterActivity$$ViewInjector {
  public static void inject(Views.Finder finder, final RegisterActivity target, Object source) {
    View view;
    view = finder.findById(source, R.id.webview);
    target.mWebView = (WebView) view;
  }

  public static void reset(RegisterActivity target) {
    target.mWebView = null;
  }
}

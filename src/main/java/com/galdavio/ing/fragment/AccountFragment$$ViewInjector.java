/*
 * Binds views for AccountFragment: inject looks up each annotated view in the inflated layout and
 * assigns it to the matching fragment field, and reset clears those same fields again.
 */
package com.galdavio.ing.fragment;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

// Generated code from Butter Knife. Do not modify!
public class AccountFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.AccountFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.scroll_view);
    target.mScroll = (com.galdavio.ing.view.SizeChangeView) view;
    view = finder.findById(source, R.id.douban_login_layout);
    target.mDoubanLoginLayout = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.login_select_layout);
    target.mLoginSelectLayout = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.username);
    target.mEditUsername = (android.widget.EditText) view;
    view = finder.findById(source, R.id.password);
    target.mEditPassword = (android.widget.EditText) view;
    view = finder.findById(source, R.id.btn_login);
    target.mBtnLogin = (android.widget.Button) view;
    view = finder.findById(source, R.id.btn_douban_login);
    target.mBtnDouban = (android.widget.Button) view;
    view = finder.findById(source, R.id.btn_weibo_login);
    target.mBtnWeibo = (android.widget.Button) view;
    view = finder.findById(source, R.id.btn_qq_login);
    target.mBtnQQ = (android.widget.Button) view;
    view = finder.findById(source, R.id.register);
    target.mRegister = (android.widget.TextView) view;
    view = finder.findById(source, R.id.explore);
    target.mExplore = (android.widget.TextView) view;
  }

  /**
   * Sets every field that inject assigned back to null, so the fragment no longer holds those
   * views once this runs.
   */
  public static void reset(com.galdavio.ing.fragment.AccountFragment target) {
    target.mScroll = null;
    target.mDoubanLoginLayout = null;
    target.mLoginSelectLayout = null;
    target.mEditUsername = null;
    target.mEditPassword = null;
    target.mBtnLogin = null;
    target.mBtnDouban = null;
    target.mBtnWeibo = null;
    target.mBtnQQ = null;
    target.mRegister = null;
    target.mExplore = null;
  }
}

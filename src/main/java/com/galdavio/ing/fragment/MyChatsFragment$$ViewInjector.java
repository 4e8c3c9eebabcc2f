/*
 * Binds MyChatsFragment's chat list and its empty-list notice to its fields by view id. reset
 * nulls both fields so the fragment stops holding those views.
 */
package com.galdavio.ing.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.Views;

import com.galdavio.ing.R;

public class MyChatsFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.MyChatsFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.chat_list);
    target.mChatList = (ListView) view;
    view = finder.findById(source, R.id.not_found);
    target.notFoundNotice = view;
  }

  public static void reset(com.galdavio.ing.fragment.MyChatsFragment target) {
    target.mChatList = null;
    target.notFoundNotice = null;
  }
}

/*
 * Looks up the chat list in the given source through the finder and casts it into
 * ProfileFragment's list field; reset sets that field back to null.
 */
package com.galdavio.ing.fragment;

import android.view.View;

import butterknife.Views;

import com.talderex.ui.view.endless.EndlessListView;
import com.galdavio.ing.R;

public class ProfileFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final ProfileFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.lst_chats);
    target.mChatListView = (EndlessListView) view;
  }

  public static void reset(ProfileFragment target) {
    target.mChatListView = null;
  }
}

/*
 * Fills a chat row's ViewHolder from the row view, looking up each part by id: the avatar strip,
 * title, latest message, time, unread count badge and unread dot. reset nulls all six fields
 * again.
 */
package com.galdavio.ing.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;
import com.galdavio.ing.view.AvatarsView;

public class MyChatsFragment$MyChatsAdatper$ViewHolder$$ViewInjector {
  /**
   * Each lookup is cast straight to the field's type, so if a row layout holds a view of another
   * class under one of these ids, the cast throws ClassCastException here rather than later in
   * getView.
   */
  public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.MyChatsFragment.MyChatsAdatper.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.avatar);
    target.avatar = (AvatarsView) view;
    view = finder.findById(source, R.id.chat_title);
    target.title = (TextView) view;
    view = finder.findById(source, R.id.chat_latest_message);
    target.lastMessage = (TextView) view;
    view = finder.findById(source, R.id.chat_time);
    target.time = (TextView) view;
    view = finder.findById(source, R.id.new_message_mark);
    target.mark = (TextView) view;
    view = finder.findById(source, R.id.new_message_mark_dot);
    target.markDot = (TextView) view;
  }

  public static void reset(com.galdavio.ing.fragment.MyChatsFragment.MyChatsAdatper.ViewHolder target) {
    target.avatar = null;
    target.title = null;
    target.lastMessage = null;
    target.time = null;
    target.mark = null;
    target.markDot = null;
  }
}

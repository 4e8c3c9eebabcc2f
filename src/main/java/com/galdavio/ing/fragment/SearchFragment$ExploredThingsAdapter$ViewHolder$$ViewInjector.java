/*
 * Fills a search row's holder with its name, member-count and recent-message text views, each
 * found by id in the source and cast to TextView.
 */
package com.galdavio.ing.fragment;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

public class SearchFragment$ExploredThingsAdapter$ViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final SearchFragment.ExploredThingsAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.thing_name);
    target.name = (android.widget.TextView) view;
    view = finder.findById(source, R.id.thing_member_count);
    target.member = (android.widget.TextView) view;
    view = finder.findById(source, R.id.recent_group_chat);
    target.recentMessage = (android.widget.TextView) view;
  }

  /**
   * Clears exactly the three fields inject set, leaving the holder with no view references.
   */
  public static void reset(SearchFragment.ExploredThingsAdapter.ViewHolder target) {
    target.name = null;
    target.member = null;
    target.recentMessage = null;
  }
}

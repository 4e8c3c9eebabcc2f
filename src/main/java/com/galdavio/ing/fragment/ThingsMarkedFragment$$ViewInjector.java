/*
 * Looks up the pull-to-refresh layout, the marked-things list and the color egg view in a source
 * view, and stores each in the matching fragment field, cast to its widget type.
 */
package com.galdavio.ing.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.Views;

import com.galdavio.ing.R;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

/**
 * Do not modify!
 */
public class ThingsMarkedFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.ThingsMarkedFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.pull_refresh_layout);
    target.mPullRefresh = (PullToRefreshLayout)view;
    view = finder.findById(source, R.id.lst_things);
    target.mMarkedListView = (ListView)view;
    view = finder.findById(source, R.id.color_egg);
    target.mColorEgg = view;
  }

  /**
   * Nulls the same three fields, so the fragment keeps no views once they are released.
   */
  public static void reset(com.galdavio.ing.fragment.ThingsMarkedFragment target) {
    target.mPullRefresh = null;
    target.mMarkedListView = null;
    target.mColorEgg = null;
  }
}

/*
 * Binds SearchFragment's frame layout, explored-things list and search box by looking each id up
 * in the source and casting it to the field's type; reset nulls the three fields again.
 */
package com.galdavio.ing.fragment;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

public class SearchFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final SearchFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.frame);
    target.mFrame = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.thing_explored);
    target.mThingExploredView = (android.widget.ListView) view;
    view = finder.findById(source, R.id.search);
    target.mSearchView = (android.widget.EditText) view;
  }

  public static void reset(SearchFragment target) {
    target.mFrame = null;
    target.mThingExploredView = null;
    target.mSearchView = null;
  }
}

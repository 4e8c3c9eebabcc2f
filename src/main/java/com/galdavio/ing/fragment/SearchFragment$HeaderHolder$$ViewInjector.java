/*
 * Binds the search header's notice text view into a HeaderHolder by id, and reset clears that
 * single field.
 */
package com.galdavio.ing.fragment;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

public class SearchFragment$HeaderHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final SearchFragment.HeaderHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.notice);
    target.notice = (android.widget.TextView) view;
  }

  public static void reset(SearchFragment.HeaderHolder target) {
    target.notice = null;
  }
}

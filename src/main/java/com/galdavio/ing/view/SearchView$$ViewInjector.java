/*
 * Butter Knife binding for SearchView: inject finds the search input and clear button in the
 * source by id and casts them into the target's fields, and reset sets both back to null.
 */
package com.galdavio.ing.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Views;

import com.galdavio.ing.R;

public class SearchView$$ViewInjector {
  public static void inject(Views.Finder finder, SearchView target, Object source) {
    View view;
    view = finder.findById(source, R.id.search_input);
    target.mSearchInput = (EditText) view;
    view = finder.findById(source, R.id.search_clear);
    target.mSearchClear = (ImageView) view;
  }

  public static void reset(SearchView target) {
    target.mSearchInput = null;
    target.mSearchClear = null;
  }
}

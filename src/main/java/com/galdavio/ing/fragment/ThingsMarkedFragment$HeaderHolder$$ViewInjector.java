/*
 * Binds the hot-things list and the find-more text view of a HeaderHolder from a source view,
 * casting each one, and reset clears both fields; the fragment runs inject on its inflated footer
 * before it wires the listeners.
 */
package com.galdavio.ing.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;

/**
 * Do not modify!
 */
public class ThingsMarkedFragment$HeaderHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.ThingsMarkedFragment.HeaderHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.hot_things);
    target.mHotThing = (ListView)view;
    view = finder.findById(source, R.id.find_more_things);
    target.mMoreThings = (TextView)view;
  }

  public static void reset(com.galdavio.ing.fragment.ThingsMarkedFragment.HeaderHolder target) {
    target.mHotThing = null;
    target.mMoreThings = null;
  }
}

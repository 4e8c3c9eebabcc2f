/*
 * Fills a hot-thing row holder with the name and member-count text views found in a row view, and
 * reset nulls them; the hot-things adapter calls inject once for each newly inflated row and then
 * reuses the holder.
 */
package com.galdavio.ing.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;

/**
 * Do not modify!
 */
public class ThingsMarkedFragment$HotThingsAdapter$ViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.ThingsMarkedFragment.HotThingsAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.thing_name);
    target.name = (TextView)view;
    view = finder.findById(source, R.id.thing_member_count);
    target.member = (TextView)view;
  }

  public static void reset(com.galdavio.ing.fragment.ThingsMarkedFragment.HotThingsAdapter.ViewHolder target) {
    target.name = null;
    target.member = null;
  }
}

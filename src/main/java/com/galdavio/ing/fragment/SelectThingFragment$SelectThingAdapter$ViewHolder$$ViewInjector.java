/*
 * Looks up the row's name text view by its id in source and stores it in the view holder; reset
 * clears the reference again.
 */
package com.galdavio.ing.fragment;

import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;

public class SelectThingFragment$SelectThingAdapter$ViewHolder$$ViewInjector
{
    public static void inject(Views.Finder finder, final SelectThingFragment.SelectThingAdapter.ViewHolder target, Object source)
    {
        target.name = (TextView) finder.findById(source, R.id.thing_name);
    }

    public static void reset(SelectThingFragment.SelectThingAdapter.ViewHolder target)
    {
        target.name = null;
    }
}

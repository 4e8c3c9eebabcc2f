/*
 * Stores the view found under the notice id in source as the header holder's title, and reset
 * clears that reference back to null.
 */
package com.galdavio.ing.fragment;

import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;

public class SelectThingFragment$HeaderHolder$$ViewInjector
{
    public static void inject(Views.Finder finder, final SelectThingFragment.HeaderHolder target, Object source)
    {
        target.mTitle = (TextView) finder.findById(source, R.id.notice);
    }

    public static void reset(SelectThingFragment.HeaderHolder target)
    {
        target.mTitle = null;
    }
}

/*
 * Binds the fragment's search field and result list by looking up their ids in source through the
 * finder and casting them; reset sets both references back to null.
 */
package com.galdavio.ing.fragment;

import android.widget.EditText;
import android.widget.ListView;

import butterknife.Views;

import com.galdavio.ing.R;

public class SelectThingFragment$$ViewInjector
{
    public static void inject(Views.Finder finder, final SelectThingFragment target, Object source)
    {
        target.mSearchView = (EditText) finder.findById(source, R.id.search);
        target.mListView = (ListView) finder.findById(source, R.id.thing_searched);
    }

    public static void reset(SelectThingFragment target)
    {
        target.mSearchView = null;
        target.mListView = null;
    }
}

/*
 * Hosts SearchFragment and puts a SearchView in the action bar as a custom view; every keystroke
 * and every submit is forwarded to the fragment's updateThings, so results follow the text as it
 * is typed. The fragment field must be set before the listener can fire, and onCreate sets it on
 * both fresh and restored starts. Searching needs no login.
 */
package com.galdavio.ing.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.SearchFragment;
import com.galdavio.ing.view.SearchView;

/**
 * Searching things: the action bar's SearchView feeds SearchFragment.
 */
public class SearchActivity extends BaseActivity
{
    SearchFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thing);

        if (savedInstanceState == null) {
            fragment = new SearchFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        } else {
            // After recreation the restored fragment is looked up rather than created, so the
            // listener below talks to the instance actually on screen.
            fragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }

        SearchView searchView = new SearchView(this);
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                fragment.updateThings(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                fragment.updateThings(newText);
                return true;
            }
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Custom display must be on for the SearchView given to setCustomView to appear where the
        // title would be.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(searchView);
    }

    @Override
    public boolean needLogin()
    {
        return false;
    }
}

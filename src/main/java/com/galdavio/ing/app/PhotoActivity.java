/*
 * Shows a single PhotoFragment with an up arrow and no title, passing the launching intent's
 * extras straight through as the fragment's arguments; viewing needs no login.
 */
package com.galdavio.ing.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.PhotoFragment;

/**
 * One image (intent_key_images) shown large.
 */
public class PhotoActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding again would stack a second one in the container.
        if (savedInstanceState == null) {
            PhotoFragment fragment = new PhotoFragment();
            fragment.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }
    }

    @Override
    public boolean needLogin()
    {
        return false;
    }
}

package com.galdavio.ing.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.AccountFragment;

/**
 * The login screen.
 */
public class AccountActivity extends BaseActivity
{
    AccountFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thing);
        setTitle(R.string.page_title_login);

        if (savedInstanceState == null) {
            fragment = new AccountFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        } else {
            fragment = (AccountFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
    }

    @Override
    public boolean needLogin()
    {
        return false;
    }

    /**
     * The register screen (262) and Weibo SSO (32973) answer this activity; the fragment reads
     * them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}

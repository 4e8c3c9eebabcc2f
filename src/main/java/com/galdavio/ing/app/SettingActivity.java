package com.galdavio.ing.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.SettingFragment;

/**
 * Settings, or the first-login confirm when intent_key_show_logout is false.
 */
public class SettingActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thing);

        boolean confirm = !getIntent().getBooleanExtra("intent_key_show_logout", true);
        setTitle(confirm ? R.string.page_title_confirm : R.string.page_title_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!confirm);

        if (savedInstanceState == null && !isFinishing()) {
            Bundle args = new Bundle();
            args.putBoolean("intent_key_show_logout", !confirm);
            SettingFragment fragment = new SettingFragment();
            fragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }
    }
}

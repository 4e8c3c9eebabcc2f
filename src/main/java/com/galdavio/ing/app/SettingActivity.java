/*
 * Hosts SettingFragment in one of two modes read from the intent: normal settings, or a confirm
 * step when intent_key_show_logout is false. In settings mode every way of leaving, the back key
 * or the up arrow, first goes through saveOnLeave, which validates and saves the fragment's
 * changes and may keep the screen open. In confirm mode leaving never saves and the up arrow is
 * hidden.
 */
package com.galdavio.ing.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.SettingFragment;

/**
 * Settings, or the first-login confirm when intent_key_show_logout is false.
 */
public class SettingActivity extends BaseActivity
{
    boolean confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thing);

        // A missing extra defaults to true, so an intent without it opens plain settings rather
        // than the confirm step.
        confirm = !getIntent().getBooleanExtra("intent_key_show_logout", true);
        setTitle(confirm ? R.string.page_title_confirm : R.string.page_title_setting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!confirm);

        if (savedInstanceState == null && !isFinishing()) {
            Bundle args = new Bundle();
            // The fragment gets the flag back in its original sense, not inverted: true means
            // settings mode.
            args.putBoolean("intent_key_show_logout", !confirm);
            SettingFragment fragment = new SettingFragment();
            fragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, fragment);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (saveOnLeave()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Consuming the up event when saving is refused keeps the screen open; otherwise the base
        // class handles up as usual.
        if (item.getItemId() == android.R.id.home && !saveOnLeave()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Settings send what changed on leaving; a name that is too long keeps the screen open. The
     * confirm step saves with its own button.
     */
    private boolean saveOnLeave()
    {
        SettingFragment fragment = (SettingFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        if (!confirm && fragment != null && fragment.needSave()) {
            if (!fragment.checkValidation()) {
                return false;
            }
            fragment.saveConfig();
        }
        return true;
    }
}

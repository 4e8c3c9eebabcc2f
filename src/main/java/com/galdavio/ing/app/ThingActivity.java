/*
 * Hosts a ThingChatsFragment for a "thing" chosen by the launching Intent, replacing it whenever a
 * new Intent arrives. initView copies all Intent extras into a fresh fragment and swaps it into
 * the container. Launches marked as coming from a push notification are recorded as an event.
 * Activity results are forwarded to the current fragment.
 */
package com.galdavio.ing.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.ThingChatsFragment;
import com.galdavio.ing.utils.Utils;

public class ThingActivity extends BaseActivity
{

    /**
     * Taken from the Intent on each initView call.
     */
    String mThingName;
    /**
     * Always the fragment most recently created by initView; onActivityResult forwards results to
     * it.
     */
    ThingChatsFragment chatsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_thing);

        initView(getIntent());
        // Defaults to false, so ordinary launches record no event.
        boolean fromPush = getIntent().getBooleanExtra("extra_from_push", false);
        if (fromPush) {
            Utils.onEvent(this, "open_thing_push");
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_ab_logo));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the same setup, so a new Intent replaces the fragment with one built from the new
        // extras.
        initView(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (chatsFragment != null) {
            chatsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean needLogin() {
        return false;
    }

    /**
     * replace swaps out whatever fragment the container holds, including one restored after
     * recreation, for a new one whose arguments are the Intent's extras.
     */
    private void initView(Intent intent) {
        intent.getIntExtra("intent_key_thing_id", -1);
        mThingName = intent.getStringExtra("intent_key_thing_name");

        chatsFragment = new ThingChatsFragment();
        chatsFragment.setArguments(intent.getExtras());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, chatsFragment);
        ft.commit();
    }

}

/*
 * Shows a user's profile by hosting a ProfileFragment that receives the user id from the launching
 * Intent, and builds an action-bar menu that depends on whether that id is the signed-in user. On
 * your own profile the menu offers settings and logout. On anyone else's it offers a block/unblock
 * toggle whose title comes from the locally stored Whisper record for that user. A successful
 * block request flips that record and invalidates the menu, so onPrepareOptionsPanel recomputes
 * the title. The user id is saved across recreation so these menu checks keep working.
 */
package com.galdavio.ing.app;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.fragment.ProfileFragment;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.RequestUtils;

public class ProfileActivity extends BaseActivity
{
    /**
     * Set only on a fresh create; after recreation it stays null while the restored fragment lives
     * on in the container.
     */
    ProfileFragment fragment;
    /**
     * Profile owner's id, -1 when the Intent carries none; compared against the current user id to
     * pick the menu layout.
     */
    long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_profile);

        // Read first so a fresh launch has an id; overwritten below when restoring, since the
        // saved copy is authoritative after recreation.
        userId = getIntent().getLongExtra("intent_key_user_id", -1);
        if (savedInstanceState != null)
        {
            userId = savedInstanceState.getLong("intent_key_user_id");
            // The restored fragment stays, with its own arguments.
            return;
        }

        // The fragment gets the same key and id the activity received, so it can load the matching
        // profile.
        Bundle args = new Bundle();
        args.putLong("intent_key_user_id", userId);
        fragment = new ProfileFragment();
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, fragment);
        ft.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("intent_key_user_id", userId);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Forces the menu to be rebuilt on each return, so the block title reflects any change
        // made to the Whisper record while away.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_profile, menu);

        MenuItem settingItem = menu.findItem(R.id.menu_item_setting);
        MenuItem moreItem = menu.findItem(R.id.menu_item_more);
        // Own profile: settings is pinned to the action bar and the overflow item is hidden; any
        // other profile hides settings instead.
        if (userId == ThingsApp.getApp().getCurrentUserId()) {
            MenuItemCompat.setShowAsAction(settingItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            moreItem.setVisible(false);
        } else {
            settingItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu)
    {
        // Skipped for your own profile; there the block toggle is not relevant.
        if (userId != ThingsApp.getApp().getCurrentUserId())
        {
            // A missing Whisper record counts as not blocked, so the item then reads "block".
            final Whisper whisper = Whisper.getByUserId(userId, false);
            boolean blocked = false;
            if (whisper != null)
            {
                blocked = whisper.isBlocked();
            }
            MenuItem muteItem = menu.findItem(R.id.menu_item_mute);
            muteItem.setTitle(blocked ? getString(R.string.unblock) : getString(R.string.block));

        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                break;

            case R.id.menu_item_mute:
            {
                // Reads the current state again at click time, then asks the server for the
                // opposite; for example blocked=true sends false, meaning unblock.
                final Whisper whisper = Whisper.getByUserId(userId, false);
                boolean blocked = false;
                if (whisper != null)
                {
                    blocked = whisper.isBlocked();
                }
                OkRequest<Boolean> request = RequestUtils.blockUserRequest(
                        userId, !blocked,
                        new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                MiscUtils.showInfo(
                                        ProfileActivity.this,
                                        getString(R.string.operation_success));
                                // The server call succeeded, so the local record is flipped to
                                // match; invalidating the menu then re-runs onPrepareOptionsPanel
                                // with the new state.
                                if (whisper != null)
                                {
                                    whisper.setBlock(!whisper.isBlocked());
                                }
                                supportInvalidateOptionsMenu();
                            }
                        }, new RequestUtils.AlertErrorListener(this));
                // Uses the shared OkVolley queue, so the request is not tied to this activity's
                // lifetime.
                OkVolley.getInstance().getRequestQueue().add(request);
            }
            break;

            case R.id.menu_item_logout:
            {
                // Logs out before going to the main screen, then finishes so this profile is not
                // left on the back stack.
                ThingsApp.getApp().logout();
                IntentUtils.goMain(this);
                finish();
            }
            break;

            case R.id.menu_item_setting:
            {
                IntentUtils.goSetting(this);
            }
            break;
        }
        // Every branch falls through to the superclass, whose return value is what the framework
        // receives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Shows the logo icon in place of a title; this is done after creation, when the action
        // bar is available.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_ab_logo));
    }
}

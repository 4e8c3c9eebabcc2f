/*
 * Hosts SelectThingFragment as the first step of starting a chat, and closes itself once a
 * REQUEST_COMPOSE result comes back with RESULT_OK. The fragment is added only on a fresh,
 * non-finishing start.
 */
package com.galdavio.ing.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.SelectThingFragment;
import com.galdavio.ing.utils.IntentUtils;

/**
 * The first step of a new chat: pick or create the thing, then compose. Text or an image shared
 * into the app starts here too; compose then holds what was shared.
 */
public class SelectThingActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thing);
        setTitle(R.string.page_title_select_thing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Skipped when the activity is already finishing, so no fragment is added to a screen
        // about to close; after recreation the restored fragment is reused.
        if (savedInstanceState == null && !isFinishing()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, new SelectThingFragment());
            ft.commit();
        }
    }

    /**
     * Once the chat is sent, compose has opened its thing; this step is done.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // super runs first so the fragments still get the result dispatched to them.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentUtils.REQUEST_COMPOSE && resultCode == RESULT_OK) {
            finish();
        }
    }
}

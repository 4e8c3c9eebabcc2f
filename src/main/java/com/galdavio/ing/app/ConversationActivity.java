package com.galdavio.ing.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.fragment.ConversationFragment;
import com.galdavio.ing.fragment.WhisperFragment;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.utils.IntentUtils;

/**
 * A group chat (type 1, intent_key_id the chat id) or a whisper with a user (type 0,
 * intent_key_id the user id).
 */
public class ConversationActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thing);

        // The fragments keep their own ids in their saved state.
        if (savedInstanceState != null || isFinishing()) {
            return;
        }

        long id = getIntent().getLongExtra("intent_key_id", -1);
        int type = getIntent().getIntExtra("intent_key_chat_type", Message.TYPE_GROUP);

        Bundle args = new Bundle();
        args.putBoolean("intent_key_show_end", getIntent().getBooleanExtra("intent_key_show_end", false));
        args.putBoolean("intent_key_show_keyboard", getIntent().getBooleanExtra("intent_key_show_keyboard", false));
        Fragment fragment;
        if (type == Message.TYPE_GROUP) {
            args.putInt("intent_key_chat_id", (int) id);
            fragment = new ConversationFragment();
        } else {
            args.putLong("intent_key_user_id", id);
            fragment = new WhisperFragment();
        }
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, fragment);
        ft.commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void finish()
    {
        // Opened from a notification with nothing beneath: leaving goes to the main screen.
        if (getIntent().getBooleanExtra("intent_key_from_notification", false) && isTaskRoot()
                && !needLogin()) {
            IntentUtils.goMain(this);
        }
        super.finish();
    }
}

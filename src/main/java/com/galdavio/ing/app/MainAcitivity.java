package com.galdavio.ing.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.event.EventBusUtils;
import com.galdavio.ing.event.NewMessageEvent;
import com.galdavio.ing.fragment.MyChatsFragment;
import com.galdavio.ing.fragment.ThingsMarkedFragment;
import com.galdavio.ing.model.AbsChat;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.Utils;
import com.galdavio.ing.view.MyTalkNoticeView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: two pages, the marked things and my chats, under a tab row whose chats tab
 * counts the unread messages. The menu starts a new chat (pick a thing, then compose), searches,
 * and opens the user's profile, or login for an anonymous user. Opened signed in, it fetches the
 * first page of the chats and whispers the user joined on the server for the chats page.
 */
public class MainAcitivity extends BaseActivity
{
    ViewPager mPager;
    View mThingsTab;
    MyTalkNoticeView mChatsTab;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        if (getIntent().getBooleanExtra("extra_from_push", false)) {
            Utils.onEvent(this, "open_home_push");
        }

        mThingsTab = findViewById(R.id.tab_things);
        mChatsTab = (MyTalkNoticeView) findViewById(R.id.tab_chats);
        mPager = (ViewPager) findViewById(R.id.main_pager);
        mPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new ThingsMarkedFragment() : new MyChatsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        mThingsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(0);
            }
        });
        mChatsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(1);
            }
        });
        selectTab(mPager.getCurrentItem());
        if (!needLogin()) {
            OkVolley.getInstance().getRequestQueue().add(
                    RequestUtils.getJoinedGroupChatRequest(0, 20, new JoinedListener<Chat>(), null));
            OkVolley.getInstance().getRequestQueue().add(
                    RequestUtils.joinedWhispers(0, 20, new JoinedListener<Whisper>(), null));
        }
    }

    /**
     * The chats and whispers are stored as they are parsed; the chats are then marked joined and,
     * once the database has them all, the chats page is redrawn.
     */
    private class JoinedListener<T extends AbsChat> implements Response.Listener<List<T>>
    {
        @Override
        public void onResponse(final List<T> chats)
        {
            DatabaseHelper.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    for (T chat : chats) {
                        if (chat instanceof Chat) {
                            ((Chat) chat).setJoined(true);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                                if (fragment instanceof MyChatsFragment) {
                                    ((MyChatsFragment) fragment).updateData();
                                }
                            }
                        }
                    });
                }
            });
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

    /**
     * Main opens for an anonymous user too ("explore" on the login screen); needLogin then stays
     * true, so the marked things are not reloaded.
     */
    @Override
    protected boolean openToAnonymous()
    {
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        EventBusUtils.register(this);
        updateUnreadCount();
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EventBusUtils.unregister(this);
    }

    public void onEventMainThread(NewMessageEvent event)
    {
        updateUnreadCount();
    }

    private void selectTab(int position)
    {
        mThingsTab.setSelected(position == 0);
        ViewCompat.setAlpha(mThingsTab, position == 0 ? 1f : 0.5f);
        mChatsTab.setSelected(position == 1);
        ViewCompat.setAlpha(mChatsTab, position == 1 ? 1f : 0.5f);
    }

    private void updateUnreadCount()
    {
        if (needLogin()) {
            mChatsTab.setNotice(0);
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                List<AbsChat> chats = new ArrayList<AbsChat>();
                chats.addAll(Chat.Manager.getMyChat());
                chats.addAll(Whisper.Manager.getMyWhisper());
                int count = 0;
                for (AbsChat chat : chats) {
                    count += chat.getUnreadMsgCount();
                }
                return count;
            }

            @Override
            protected void onPostExecute(Integer count) {
                mChatsTab.setNotice(count);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.menu_item_me).setTitle(needLogin() ? R.string.login : R.string.me);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.menu_item_new_chat:
                // Select thing needs login and sends an anonymous user there.
                startActivity(new Intent(this, SelectThingActivity.class));
                return true;
            case R.id.menu_item_search:
                IntentUtils.goSearch(this);
                return true;
            case R.id.menu_item_me:
                if (needLogin()) {
                    login();
                } else {
                    startActivity(new Intent(this, ProfileActivity.class)
                            .putExtra("intent_key_user_id", ThingsApp.getApp().getCurrentUserId()));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

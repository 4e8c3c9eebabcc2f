/*
 * Shows one thing and its group chats in an endless list. setArguments reads the thing id and
 * name, onCreateView builds the list and its header, and initView shows whatever is stored locally
 * and requests the first page. onResume refreshes the thing and, when someone is logged in, the
 * mark state from the server. The read requests share mRequestTag so onStop cancels them together,
 * and mLoading keeps at most one page request out; actions that need an account send a guest to
 * login instead.
 */
package com.galdavio.ing.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.ui.view.endless.EndlessListView;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.adapter.BaseArrayAdapter;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.Res;
import com.galdavio.ing.view.CardView;

import java.util.ArrayList;
import java.util.List;

/**
 * The thing screen: a header with the thing, its mark and the way to start a chat on it, then the
 * thing's group chats as cards, PAGE_COUNT at a time. Like, unlike and the owner's disband are the
 * cards' own; a tap opens the conversation.
 */
public class ThingChatsFragment extends BaseFragment {

    /**
     * Rows requested per page; ten back means more may follow, nine or fewer means the end.
     */
    private static final int PAGE_COUNT = 10;

    /**
     * -1 when the arguments carry no id.
     */
    int mThingId;
    String mThingName;

    EndlessListView mChatListView;
    TextView mThingNameView;
    TextView mMemberCountView;
    View mNewChatView;
    CompoundButton mMarkView;
    TextView mFooterView;
    ChatCardAdapter mAdapter;

    /**
     * True while a page request is out; queryChat returns early while it is set, and both response
     * paths and onStop clear it.
     */
    boolean mLoading = false;
    // Tag for this fragment's requests, cancelled in onStop
    Object mRequestTag = new Object();

    @Override
    public void setArguments(Bundle args) {
        // args must not be null: getInt and getString are called on it directly, so the fields are
        // filled before onCreateView uses them.
        super.setArguments(args);
        mThingId = args.getInt("intent_key_thing_id", -1);
        mThingName = args.getString("intent_key_thing_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_user_profile, null);
        mChatListView = (EndlessListView) view.findViewById(R.id.lst_chats);

        // The header scrolls with the chats; it is added as not selectable, so taps on it are not
        // item clicks.
        View header = inflater.inflate(R.layout.list_header_thing_chats, null);
        mThingNameView = (TextView) header.findViewById(R.id.thing_name);
        mMemberCountView = (TextView) header.findViewById(R.id.thing_member_count);
        mNewChatView = header.findViewById(R.id.new_chat);
        mMarkView = (CompoundButton) header.findViewById(R.id.mark_thing);
        // Built now but attached only when a short page arrives.
        mFooterView = (TextView) inflater.inflate(R.layout.list_footer_profile, null);
        mChatListView.addHeaderView(header, null, false);

        initView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mark state belongs to a user, so it is asked for only when logged in; the thing itself
        // is fetched every time the screen comes back.
        if (ThingsApp.getApp().getAuthenticator() != null) {
            fetchMarkState();
        }
        fetchThing();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled requests never call back, so mLoading is cleared here, or the next queryChat
        // would stay blocked.
        OkVolley.getInstance().getRequestQueue().cancelAll(mRequestTag);
        mLoading = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A chat composed from here: the first page shows it.
        if (requestCode == IntentUtils.REQUEST_COMPOSE && resultCode == Activity.RESULT_OK) {
            // Undoes an ended list: the end footer comes off and paging is turned back on before
            // the list reloads from zero.
            mChatListView.removeFooterView(mFooterView);
            mChatListView.setRefreshMode(EndlessListView.RefreshMode.AUTO);
            // Cleared so the reload below is not skipped by a page still marked as loading.
            mLoading = false;
            queryChat(0);
        }
    }

    private void initView() {
        // A stored copy fills the header at once; without one only the name from the arguments
        // shows until fetchThing answers.
        Thing thing = Thing.getById(mThingId);
        if (thing != null) {
            updateThing(thing);
        } else {
            mThingNameView.setText(mThingName);
        }

        mNewChatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThingsApp.getApp().getAuthenticator() == null) {
                    login();
                } else {
                    IntentUtils.goCompose(getActivity(), mThingId, true);
                }
            }
        });

        mMarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap has already flipped the button.
                if (ThingsApp.getApp().getAuthenticator() == null) {
                    // A guest's tap is undone, since nothing was marked.
                    mMarkView.setChecked(false);
                    login();
                } else {
                    // The state after the tap is the wanted one: checked marks, unchecked unmarks.
                    markThing(mMarkView.isChecked());
                }
            }
        });

        mAdapter = new ChatCardAdapter(getActivity(), new ArrayList<Chat>());
        mChatListView.setAdapter(mAdapter);
        mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and footer rows carry null data.
                Chat chat = (Chat) parent.getAdapter().getItem(position);
                // Disbanded chats stay listed but don't open.
                if (chat == null || chat.isDisbanded) {
                    return;
                }
                if (ThingsApp.getApp().getAuthenticator() == null) {
                    login();
                } else {
                    IntentUtils.goChat(getActivity(), chat.id, false);
                }
            }
        });
        mChatListView.setOnTouchListener(this);
        mChatListView.setRefreshMode(EndlessListView.RefreshMode.AUTO);
        mChatListView.setOnFooterRefreshListener(new EndlessListView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(EndlessListView listView) {
                // The next page starts at the number of chats already shown; after two full pages
                // it asks from 20.
                queryChat(mAdapter.getCount());
            }

            @Override
            public void onFooterIdle(EndlessListView listView) {
                mChatListView.showFooterEmpty();
            }
        });

        queryChat(0);
    }

    private void updateThing(Thing thing) {
        mThingName = thing.title;
        mThingNameView.setText(thing.title);
        mMemberCountView.setText(Res.getString(R.string.members, thing.markerCount));
        // A deleted thing keeps its name, shows a deleted notice instead of the member count, and
        // hides the way to start a chat.
        if (thing.isDelete) {
            mMemberCountView.setText(R.string.thing_deleted);
            mNewChatView.setVisibility(View.GONE);
        }
    }

    private void fetchThing() {
        OkRequest<Thing> request = RequestUtils.thingRequest(mThingId,
                new Response.Listener<Thing>() {
                    @Override
                    public void onResponse(Thing response) {
                        // isAdded stops a response that arrives after the fragment left its
                        // activity from touching the views.
                        if (response != null && isAdded()) {
                            updateThing(response);
                        }
                    }
                }, new RequestUtils.BaseErrorListener());
        request.setTag(mRequestTag);
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    private void fetchMarkState() {
        OkRequest<Boolean> request = RequestUtils.markStateRequest(mThingId,
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        if (isAdded()) {
                            mMarkView.setChecked(response);
                        }
                    }
                }, new RequestUtils.BaseErrorListener());
        request.setTag(mRequestTag);
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * POST marks the thing, DELETE unmarks it; the stored mark is what the main screen's marked
     * list shows. Not cancelled in onStop, so a mark made just before leaving is still stored.
     */
    private void markThing(final boolean isMark) {
        OkRequest<Thing> request = RequestUtils.markThingRequest(mThingId, isMark,
                new Response.Listener<Thing>() {
                    @Override
                    public void onResponse(Thing response) {
                        // Stored now, as the parsed thing's own store is queued.
                        Thing.Manager.update(response);
                        // Set from isMark on the returned copy, so the header reflects what the
                        // user chose.
                        response.setMarked(isMark);
                        if (isAdded()) {
                            updateThing(response);
                        }
                    }
                }, new RequestUtils.AlertErrorListener(getActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // On failure the button flips back to its state before the tap.
                        mMarkView.setChecked(!isMark);
                    }
                });
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Loads the page from start on; a short page ends the paging with the footer text.
     */
    private void queryChat(final int start) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        OkRequest<List<Chat>> request = RequestUtils.getGroupChatRequest(mThingId, start,
                PAGE_COUNT,
                new Response.Listener<List<Chat>>() {
                    @Override
                    public void onResponse(List<Chat> response) {
                        mLoading = false;
                        if (!isAdded()) {
                            return;
                        }
                        // A start of 0 is a reload, so the old cards are dropped first; any other
                        // start appends.
                        if (start == 0) {
                            mAdapter.clear();
                        }
                        if (response != null) {
                            mAdapter.addAll(response);
                        }
                        mAdapter.notifyDataSetChanged();
                        mChatListView.showFooterEmpty();
                        if (response == null || response.size() < PAGE_COUNT) {
                            mChatListView.setRefreshMode(EndlessListView.RefreshMode.NONE);
                            // An empty thing gets the do_nothing text, a list with chats gets
                            // no_more_content.
                            mFooterView.setText(mAdapter.getCount() > 0 ? R.string.no_more_content
                                    : R.string.do_nothing);
                            // Removed before adding, so repeated end pages never attach the footer
                            // twice.
                            mChatListView.removeFooterView(mFooterView);
                            mChatListView.addFooterView(mFooterView, null, false);
                        }
                    }
                },
                new RequestUtils.AlertErrorListener(getActivity()) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        mLoading = false;
                        // Paging stays on after an error, so reaching the bottom again retries the
                        // same start.
                        mChatListView.showFooterEmpty();
                    }
                });
        request.setTag(mRequestTag);
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    class ChatCardAdapter extends BaseArrayAdapter<Chat> {

        public ChatCardAdapter(Context context, List<Chat> objects) {
            super(context, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a given view is reused and only rebound with setChat.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_group_chat, null);
            }
            ((CardView) convertView).setChat(getItem(position));
            return convertView;
        }
    }
}

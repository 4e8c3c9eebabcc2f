/*
 * Shows one user's profile as a list: a header with avatar, name, gender, marked things, chat
 * button and distance, above group chats loaded in pages of ten. The user id comes from the
 * arguments or from saved state. onResume asks the server for the profile. A cached user in
 * onCreateView, or the first profile response, runs initView, which wires the header and list and
 * starts the marked-things and first-page chat requests. Later profile responses only refresh the
 * header text. Every request carries mRequestTag and is cancelled in onStop, and the views bound
 * in onCreateView must exist before any response arrives.
 */
package com.galdavio.ing.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.ui.view.endless.EndlessListView;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.adapter.BaseArrayAdapter;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.User;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.view.AvatarView;
import com.galdavio.ing.view.CardView;
import com.galdavio.ing.view.ThingCollectionView;

import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

public class ProfileFragment extends BaseFragment {
    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Page size for chat requests; a response with fewer chats than this is treated as the last
     * page.
     */
    private static final int PAGE_COUNT = 10;

    /**
     * Set to -1 when restored state lacks the id, which makes fetchUserInfo send nothing.
     */
    long mUserId;
    @InjectView(R.id.lst_chats)
    EndlessListView mChatListView;
    ChatCardAdapter mAdapter;
    List<Thing> markedThings;
    View mHeaderView;
    TextView mFooterView;
    View mProgressFooterView;
    User mUser;
    /**
     * Offset of the latest chat page received; the next page asks for currentStart + PAGE_COUNT,
     * so after pages at 0 and 10 it asks from 20. Because it only changes on a response, repeated
     * refreshes before one arrives ask for the same offset.
     */
    int currentStart = 0;
    Header mHeaderHolder = new Header();
    /**
     * Set at the start of initView so later profile responses only refresh the header instead of
     * creating a new adapter and listeners.
     */
    boolean initialed = false;
    // Tag for this fragment's requests, cancelled in onStop
    Object mRequestTag = new Object();

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // A missing key yields 0, and a null args throws here; the cached User may be null, which
        // defers initView to the profile response.
        mUserId = args.getLong("intent_key_user_id");
        mUser = User.getById(mUserId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // After recreation the saved id replaces the one from the arguments, and User.getById is
        // called again with it.
        if (savedInstanceState != null) {
            mUserId = savedInstanceState.getLong("intent_key_user_id", -1);
            mUser = User.getById(mUserId);
        }

        View view = inflater.inflate(R.layout.frag_user_profile, null);
        Views.inject(this, view);

        // The holder is bound only if inflation returned a view, but addHeaderView below is called
        // either way.
        mHeaderView = inflater.inflate(R.layout.list_header_profile, null);
        if (mHeaderView != null) {
            Views.inject(mHeaderHolder, mHeaderView);
        }

        mFooterView = (TextView) inflater.inflate(R.layout.list_footer_profile, null);
        mProgressFooterView = inflater.inflate(R.layout.list_footer_profile_progress, null);

        // Header and progress footer are added as non-selectable rows before initView sets the
        // adapter.
        mChatListView.addHeaderView(mHeaderView, null, false);
        mChatListView.addFooterView(mProgressFooterView, null, false);

        // With a cached user the page is built now; otherwise initView waits for the first
        // fetchUserInfo response.
        if (mUser != null) {
            initView();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping every request tagged mRequestTag stops their listeners from touching views after
        // the fragment stops.
        OkVolley.getInstance().getRequestQueue().cancelAll(mRequestTag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is requested on every resume, so the header reflects the latest server data.
        fetchUserInfo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("intent_key_user_id", mUserId);
    }

    private void fetchUserInfo() {
        // A negative id means none was restored, so no request is made.
        if (mUserId < 0) {
            return;
        }

        OkRequest<User> request = RequestUtils.userRequest(mUserId,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        // Any exception, such as a host that is gone or not a BaseActivity, is
                        // swallowed so a late response cannot crash.
                        try {
                            ((BaseActivity) getActivity()).clearDialog();
                            mUser = response;
                            // The first response builds the page; later ones only update avatar,
                            // name and gender.
                            if (!initialed) {
                                initView();
                            } else {
                                updateUserInfoUi();
                            }
                        } catch (Exception e) {

                        }
                    }
                },
                new RequestUtils.AlertErrorListener(getActivity()));
        request.setTag(mRequestTag);
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * The result is shown at once and kept for the chat page responses. Errors are ignored and
     * leave markedThings null.
     */
    private void fetchMarkedThings() {
        // Reads mUser.id, so mUser must be set; its only caller, initView, runs after mUser is
        // assigned.
        OkRequest<List<Thing>> request = RequestUtils.markedThingRequest(mUser.id,
                new Response.Listener<List<Thing>>() {
                    @Override
                    public void onResponse(List<Thing> response) {
                        try {
                            markedThings = response;
                            mHeaderHolder.markedThing.setThings(markedThings);
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        request.setTag(mRequestTag);
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * The avatar click reads mUser when tapped, so it opens the avatar of the latest profile
     * received.
     */
    private void updateUserInfoUi() {
        mHeaderHolder.avatarView.setUser(mUser);
        mHeaderHolder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.showPhoto(getActivity(), mUser.getAvatar());
            }
        });
        mHeaderHolder.userName.setText(mUser.name);
        mHeaderHolder.gender.setText(mUser.getGenderString());
    }

    /**
     * Wires the header and chat list, then starts the marked-things request and the first chat
     * page; needs mUser set and the views from onCreateView bound.
     */
    private void initView() {
        initialed = true;

        fetchMarkedThings();

        updateUserInfoUi();

        // Gender is hidden when the text just set is empty; nothing here makes it visible again.
        if (StringUtils.isEmpty(mHeaderHolder.gender.getText())) {
            mHeaderHolder.gender.setVisibility(View.GONE);
        }

        // The chat button is hidden on the current user's own profile.
        if (mUser.id == ThingsApp.getApp().getCurrentUserId()) {
            mHeaderHolder.talkView.setVisibility(View.GONE);
        } else {
            mHeaderHolder.talkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.goChat(getActivity(), mUserId, true);
                }
            });
        }

        mAdapter = new ChatCardAdapter(getActivity(), new ArrayList<Chat>());
        mChatListView.setAdapter(mAdapter);
        mChatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Requires each row view's tag to be an Integer chat id; the unboxing cast throws
                // otherwise.
                int chatId = (Integer) view.getTag();
                IntentUtils.goChat(getActivity(), chatId, false);
            }
        });
        mChatListView.setOnTouchListener(this);
        mChatListView.setRefreshMode(EndlessListView.RefreshMode.AUTO);
        mChatListView.setOnFooterRefreshListener(new EndlessListView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(EndlessListView chatsListView) {
                // Requests the page after the last one received, e.g. offset 20 once the page at
                // 10 has arrived.
                queryChat(currentStart + PAGE_COUNT);
            }

            @Override
            public void onFooterIdle(EndlessListView listView) {
                mChatListView.showFooterEmpty();
            }
        });

        // First page; because its start is 0, its response clears the adapter.
        queryChat(0);
    }

    /**
     * Requests PAGE_COUNT chats from start; the size of the response decides whether paging
     * continues.
     */
    private void queryChat(final int start) {
        final long startTime = System.currentTimeMillis();
        NLog.d(TAG, "queryChat begin " + OkVolley.getInstance().getRequestQueue().getSequenceNumber());
        OkRequest<List<Chat>> request = RequestUtils.getMyGroupChatRequest(mUserId,
                start, PAGE_COUNT,
                new Response.Listener<List<Chat>>() {
                    @Override
                    public void onResponse(List<Chat> response) {
                        // currentStart moves only when a page actually arrives.
                        currentStart = start;

                        mChatListView.showFooterEmpty();

                        NLog.d(TAG, "queryChat response " + (System.currentTimeMillis() - startTime) + "ms");

                        // A page at offset 0 replaces all rows, so reloading the first page does
                        // not duplicate chats.
                        if (currentStart == 0) {
                            mAdapter.clear();
                        }

                        // The progress footer is removed on every response and never added back in
                        // this class.
                        mChatListView.removeFooterView(mProgressFooterView);

                        // A short or null page is the last one: paging stops and a closing footer
                        // shows the no-more text, or the empty text if the list has no rows. For
                        // example, a first page of 7 chats gives 7 rows and no further requests.
                        if (response == null || response.size() < PAGE_COUNT) {
                            mAdapter.addAll(response);
                            mAdapter.notifyDataSetChanged();
                            mChatListView.setRefreshMode(EndlessListView.RefreshMode.NONE);
                            mFooterView.setText(mAdapter.getCount() > 0 ? R.string.no_more_content
                                    : R.string.do_nothing);

                            mChatListView.addFooterView(mFooterView, null, false);

                        } else {
                            // On a full page the distance line comes from the first chat's first
                            // message, except on the viewer's own profile.
                            Message message = response.get(0).firstMessage;
                            if (message != null && mUserId != ThingsApp.getApp().getCurrentUserId()) {
                                mHeaderHolder.distanceView.setText(message.getDistanceString());
                            }

                            mAdapter.addAll(response);
                            mAdapter.notifyDataSetChanged();
                        }

                        // Marked things already loaded are re-applied to the header after each
                        // page.
                        if (markedThings != null) {
                            mHeaderHolder.markedThing.setThings(markedThings);
                        }

                        NLog.d(TAG, "queryChat end " + (System.currentTimeMillis() - startTime)
                                + "ms");
                    }
                },
                
                        new RequestUtils.AlertErrorListener(getActivity()) {
                            // Shows the usual alert, then calls showFooterEmpty as a successful
                            // response does.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                mChatListView.showFooterEmpty();
                            }
                        }

                );
        request.setTag(mRequestTag);
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    /**
     * Inflates list_item_group_chat rows and fills a row with its chat only when the row is a
     * CardView; any other root type is returned unchanged.
     */
    class ChatCardAdapter extends BaseArrayAdapter<Chat> {

        public ChatCardAdapter(Context context, List<Chat> objects) {
            super(context, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Chat chat = getItem(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_group_chat, null);
            }

            if (convertView instanceof CardView) {
                ((CardView) convertView).setChat(chat);
                ((CardView) convertView).showThingName();
            }

            return convertView;
        }
    }

    /**
     * Holds the header's views, bound by Views.inject in onCreateView before initView or any
     * response uses them.
     */
    class Header {
        @InjectView(R.id.avatar)
        AvatarView avatarView;
        @InjectView(R.id.username)
        TextView userName;
        @InjectView(R.id.user_gender)
        TextView gender;
        @InjectView(R.id.find_more_things)
        ImageView more;
        @InjectView(R.id.marked_things)
        ThingCollectionView markedThing;
        @InjectView(R.id.talk_to_her)
        TextView talkView;
        @InjectView(R.id.user_distance)
        TextView distanceView;
    }
}

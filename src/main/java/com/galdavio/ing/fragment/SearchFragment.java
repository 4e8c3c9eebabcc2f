/*
 * Searches things by a typed key and lists the matches under a header notice, with a footer
 * offering to create a thing named after the key. updateThings is called from outside with each
 * key: it trims the key, hides the list when the key is empty, and otherwise requests the first
 * page of results. Only a response for the current key is applied. The footer's create button
 * checks login, length and numeric rules, then confirms in a dialog before createThing posts the
 * request and opens the new thing. Views are inflated in onCreateView and wired in onViewCreated,
 * so updateThings must not run before then.
 */
package com.galdavio.ing.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.ui.dialog.AlertDialogFragment;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.adapter.BaseArrayAdapter;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.Res;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment {
    @InjectView(R.id.frame)
    LinearLayout mFrame;

    @InjectView(R.id.thing_explored)
    ListView mThingExploredView;
    @InjectView(R.id.search)
    EditText mSearchView;

    ExploredThingsAdapter mAdapter;
    View footerView;
    View headerView;
    ThingsMarkedFragment markedFragment;

    /**
     * Latest trimmed search key; the stale-response check, the footer rules and the create dialog
     * all read it.
     */
    String mThingKey;
    boolean mShowHeader = true;
    HeaderHolder headerHolder = new HeaderHolder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_search, null);
        Views.inject(this, view);

        // The footer is built once here and added to the list in initView.
        footerView = inflater.inflate(R.layout.list_footer_create_thing, null);
        if (footerView != null) {
            View createThingView = footerView.findViewById(R.id.create_thing);
            createThingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null authenticator means no login, so login runs instead of any creation.
                    if (ThingsApp.getApp().getAuthenticator() == null) {
                        login();
                    } else if (StringUtils.getStringLength(mThingKey) > 16) {
                        MiscUtils.showAlert(getActivity(),
                                getString(R.string.name_is_too_long));
                    } else if (StringUtils.isNumeric(mThingKey)) {
                        MiscUtils.showAlert(getActivity(),
                                getString(R.string.name_cannot_be_numeric));
                    } else {
                        AlertDialogFragment fragment = AlertDialogFragment.create(getActivity(),
                                getString(R.string.create_thing),
                                getString(R.string.create_thing_confirm, mThingKey));
                        fragment.setNegativeButton(getString(R.string.cancel), null);
                        // mThingKey is read again when the button is tapped, so the thing created
                        // is named after the key current at that moment.
                        fragment.setPositiveButton(getString(R.string.confirm, mThingKey), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                createThing(mThingKey);
                            }
                        });
                        fragment.show(getFragmentManager(), "create");
                    }
                }
            });
        }

        // The header is inflated here but added to the list only on the first applied search
        // response.
        headerView = inflater.inflate(R.layout.list_header_thing_explored, null);
        if (headerView != null) {
            Views.inject(headerHolder, headerView);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView uses the views injected in onCreateView, so it must run after it.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {

        // The list stays hidden until a non-empty key arrives.
        mThingExploredView.setVisibility(View.INVISIBLE);
        mThingExploredView.addFooterView(footerView);
        mThingExploredView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() wraps mAdapter once a header or footer is attached, so
                // position counts those rows; for them getItem returns null, and the null check
                // ignores taps on them.
                Thing thing = (Thing) parent.getAdapter().getItem(position);
                if (thing != null) {
                    IntentUtils.goThing(getActivity(), thing.id, thing.title);
                }
            }
        });
        mThingExploredView.setOverscrollHeader(new ColorDrawable(getResources().getColor(R.color.gray7)));

        mAdapter = new ExploredThingsAdapter(getActivity(), new ArrayList<Thing>());
        mThingExploredView.setAdapter(mAdapter);
    }

    /**
     * A null key throws at trim.
     */
    public void updateThings(String key) {
        mThingKey = key.trim();

        // An empty key only hides the list; no request is sent and old rows stay in the adapter.
        if (StringUtils.isEmpty(mThingKey)) {
            mThingExploredView.setVisibility(View.INVISIBLE);
        } else {
            mThingExploredView.setVisibility(View.VISIBLE);

            // Results for an outdated key are ignored
            final String finalKey = mThingKey;

            OkRequest<List<Thing>> request = RequestUtils.searchThingRequest(mThingKey, 0,
                    new Response.Listener<List<Thing>>() {
                        @Override
                        public void onResponse(List<Thing> response) {
                            try {
                                // Typing "ca" then "cat": a late "ca" response finds mThingKey is
                                // "cat" and is dropped.
                                if (finalKey.equals(mThingKey)) {
                                    mAdapter.clear();
                                    mAdapter.addAll(response);
                                    mAdapter.notifyDataSetChanged();

                                    boolean existedThing = false;
                                    // A case-sensitive exact title match hides the create footer,
                                    // and every result is passed to Thing.Manager.update.
                                    for (Thing thing : response) {
                                        if (thing.title.equals(mThingKey)) {
                                            existedThing = true;
                                        }
                                        Thing.Manager.update(thing);
                                    }

                                    if (existedThing) {
                                        footerView.setVisibility(View.INVISIBLE);
                                    } else {
                                        footerView.setVisibility(View.VISIBLE);
                                    }

                                    // The header is added once, on the first applied response.
                                    if (mThingExploredView.getHeaderViewsCount() == 0) {
                                        mThingExploredView.addHeaderView(headerView);
                                    }

                                    // The notice says whether the search found anything: zero
                                    // results choose the zero-result text.
                                    if (response.size() > 0) {
                                        headerHolder.notice.setText(getString(R.string.related_thing));
                                    } else {
                                        headerHolder.notice.setText(getString(R.string.related_thing_zero_result));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    },
                    new RequestUtils.AlertErrorListener(getActivity())
                    );
            OkVolley.getInstance().getRequestQueue().add(request);
        }
    }

    /**
     * Shows a progress dialog and posts the title; success clears the dialog and opens the new
     * thing, and an error alerts and clears it.
     */
    public void createThing(String title) {
        getProgressDialog(getString(R.string.create_thing)).show();
        OkRequest<Thing> request = RequestUtils.createThingRequest(title, new Response.Listener<Thing>() {
            @Override
            public void onResponse(Thing response) {
                clearDialog();
                try {
                    IntentUtils.goThing(getActivity(), response.id, response.title);
                } catch (Exception e) {
                }
            }
        }, new RequestUtils.AlertErrorListener(getActivity()) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                clearDialog();
            }
        });

        OkVolley.getInstance().getRequestQueue().add(request);

    }

    class HeaderHolder {
        @InjectView(R.id.notice)
        TextView notice;
    }

    class ExploredThingsAdapter extends BaseArrayAdapter<Thing> {
        List<Thing> mThings;

        public ExploredThingsAdapter(Context context, List<Thing> objects) {
            super(context, objects);
            mThings = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Thing thing = getItem(position);

            ViewHolder holder;
            // A new row gets a holder bound once and stored as its tag; a recycled row reuses that
            // holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_thing_explored, null);
                holder = new ViewHolder();
                Views.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                holder.name.setText(thing.title);
                holder.member.setText(getContext().getString(R.string.members, thing.markerCount));
                // The thing id goes under a keyed tag, so it does not overwrite the holder in the
                // plain tag.
                convertView.setTag(R.id.thing_id, thing.id);

                // Text and visibility are reset first because a recycled row keeps the previous
                // thing's state.
                holder.recentMessage.setText("");
                holder.recentMessage.setVisibility(View.VISIBLE);

                // A deleted thing shows a disabled name prefixed with the deleted label and leaves
                // the recent line empty but visible.
                if (thing.isDelete) {
                    holder.name.setEnabled(false);
                    holder.name.setText("(" + Res.getString(R.string.deleted) + ")" + thing.title);

                } else {
                    holder.name.setEnabled(true);

                    // The recent line prefers the active group chat's first message time and
                    // summary; otherwise it shows the creation text when actionTime > 0, and
                    // otherwise it is hidden.
                    Message message = thing.activeGroupChat != null ? thing.activeGroupChat.firstMessage : null;
                    if (message != null) {
                        holder.recentMessage.setText(getString(R.string.recent_message, TimeUtils.getString(message.createTime),
                                message.getSummary()));
                    } else {
                        if (thing.actionTime > 0) {
                            holder.recentMessage.setText(getString(R.string.recent_message, TimeUtils.getString(thing.actionTime),
                                    getString(R.string.create_thing_success)));
                        } else {
                            holder.recentMessage.setVisibility(View.GONE);
                        }

                    }
                }

            }

            return convertView;
        }

        class ViewHolder {
            @InjectView(R.id.thing_name)
            TextView name;
            @InjectView(R.id.thing_member_count)
            TextView member;
            @InjectView(R.id.recent_group_chat)
            TextView recentMessage;
        }
    }
}

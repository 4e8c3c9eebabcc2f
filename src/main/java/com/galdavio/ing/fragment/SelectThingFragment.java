/*
 * Lets the user pick a thing by searching for it or, when no result title matches exactly, create
 * one. With an empty search box the list shows the things returned by
 * Thing.Manager.getByMark(true). Each text change trims the key, and a nonempty key queues a
 * search request whose response fills the adapter, passes each result to Thing.Manager.update and
 * shows the create footer unless a result title equals the key. The mThingKey field is shared by
 * the text watcher, the response listener and the footer's create button, and tapping a
 * non-deleted row or finishing a create opens the compose screen for that thing's id.
 */
package com.galdavio.ing.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.ui.dialog.AlertDialogFragment;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.adapter.BaseArrayAdapter;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectThingFragment extends BaseFragment {

    @InjectView(R.id.search) EditText mSearchView;
    @InjectView(R.id.thing_searched) ListView mListView;

    HeaderHolder mHeaderHolder = new HeaderHolder();
    View footerView;

    SelectThingAdapter mAdapter;

    /**
     * Holds the latest trimmed search text; responses for any other key are dropped, and the
     * create button reads its value when tapped.
     */
    String mThingKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.frag_select_thing, null);
        // Fills mSearchView and mListView, which every later step in this method relies on.
        Views.inject(this, contentView);

        View header = inflater.inflate(R.layout.list_header_thing_explored, null);
        Views.inject(mHeaderHolder, header);

        footerView = inflater.inflate(R.layout.list_footer_create_thing, null);
        // Without an inflated footer the create button gets no listener.
        if(footerView != null) {
            View createThingView = footerView.findViewById(R.id.create_thing);
            createThingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Keys whose StringUtils.getStringLength exceeds 16 get an alert; any other
                    // key needs confirmation in a dialog before createThing runs.
                    if(StringUtils.getStringLength(mThingKey) > 16) {
                        MiscUtils.showAlert(getActivity(), getString(R.string.name_is_too_long));
                    } else {
                        AlertDialogFragment fragment = AlertDialogFragment.create(getActivity(), getString(R.string.create_thing),
                                getString(R.string.create_thing_confirm, mThingKey));

                        fragment.setNegativeButton(getString(R.string.cancel), null);
                        fragment.setPositiveButton(getString(R.string.confirm, mThingKey), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Reads mThingKey when the confirm button is tapped, not when the
                                // dialog was built.
                                createThing(mThingKey);
                            }
                        });
                        fragment.show(getFragmentManager(), "create");
                    }
                }
            });
        }

        // The header and footer are attached before setAdapter, which older platform releases
        // require of a ListView.
        mListView.addHeaderView(header);
        mListView.addFooterView(footerView);
        mListView.setOnTouchListener(this);
        // The adapter starts empty; showMarkedThing fills it from initView.
        mAdapter = new SelectThingAdapter(getActivity(), new ArrayList<Thing>());
        mListView.setAdapter(mAdapter);

        // Runs last because showMarkedThing needs mAdapter, the header title and footerView to
        // exist.
        initView();

        return contentView;
    }

    private void initView() {
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSearchThing(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The list's own adapter wraps the header and footer, so position i counts the
                // header row, and header or footer rows give a null item that the check skips.
                Thing thing = (Thing)adapterView.getAdapter().getItem(i);
                if(thing!= null && !thing.isDelete) {
                    // Deleted things stay listed but open nothing when tapped.
                    IntentUtils.goCompose(getActivity(), thing.id, false);
                }
            }
        });

        showMarkedThing();
    }

    private void showMarkedThing() {
        mAdapter.clear();
        mAdapter.addAll(Thing.Manager.getByMark(true));
        mAdapter.notifyDataSetChanged();
        mHeaderHolder.mTitle.setText(R.string.my_marked_things);
        // INVISIBLE hides the create row but still keeps its height in the list.
        footerView.setVisibility(View.INVISIBLE);
    }

    private void updateSearchThing(String key) {
        // For example "  cup " becomes "cup", while input of only spaces becomes empty and brings
        // back the marked list without any request.
        mThingKey = key.trim();
        if(StringUtils.isEmpty(mThingKey)) {
            showMarkedThing();
            return;
        }
        // Results for an outdated key are ignored
        final String finalKey = mThingKey;
        OkRequest<List<Thing>> request = RequestUtils.searchThingRequest(mThingKey, 0, new Response.Listener<List<Thing>>() {
            @Override
            public void onResponse(List<Thing> things) {
                // For example, typing "a" then "ab" quickly sends two requests; if the answer for
                // "a" arrives last, mThingKey is "ab" and that answer is dropped.
                if (!finalKey.equals(mThingKey)) {
                    return;
                }
                // Any exception here ends the callback with the list possibly only partly updated.
                try {
                    mAdapter.clear();
                    mAdapter.addAll(things);
                    mAdapter.notifyDataSetChanged();
                    mHeaderHolder.mTitle.setText(R.string.search_result);
                    boolean sameThing = false;
                    // The match is exact and case-sensitive against the key the request was sent
                    // for.
                    for(Thing thing : things) {
                        if(thing.title.equals(mThingKey)) {
                            sameThing = true;
                        }
                        Thing.Manager.update(thing);
                    }
                    // The create row appears only when no result title equals the key, so an
                    // existing thing is never offered for creation again.
                    if(sameThing) {
                        footerView.setVisibility(View.INVISIBLE);
                    } else {
                        footerView.setVisibility(View.VISIBLE);
                    }
                }catch(Exception e) {
                    return;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The toast is shown only while the fragment is still attached to an activity.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).showToast(error.getMessage());
                }
            }
        });

        OkVolley.getInstance().getRequestQueue().add(request);
    }

    public void createThing(String name) {

        // The progress dialog opens before the request is queued; the success and error listeners
        // each close it.
        getProgressDialog(getString(R.string.create_thing)).show();

        OkRequest<Thing> request = RequestUtils.createThingRequest(name, new Response.Listener<Thing>() {
            @Override
            public void onResponse(Thing response) {
                clearDialog();
                try {
                    // Opens the compose screen for the new thing's id; an exception here ends the
                    // callback without anything further.
                    IntentUtils.goCompose(getActivity(), response.id, false);
                }catch(Exception e) {
                    return;
                }
            }
        }, new RequestUtils.AlertErrorListener(getActivity()) {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The base listener's handling runs first, then the progress dialog closes.
                super.onErrorResponse(error);
                clearDialog();
            }
        });
        OkVolley.getInstance().getRequestQueue().add(request);
    }

    class SelectThingAdapter extends BaseArrayAdapter<Thing> {

        public SelectThingAdapter(Context context, List<Thing> objects) {
            super(context, objects);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Thing thing = getItem(i);
            ViewHolder viewHolder;
            // Reuses a recycled row through the holder in its tag and inflates and binds a new
            // holder only when there is no row to reuse.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_thing_select, null);
                viewHolder = new ViewHolder();
                Views.inject(viewHolder, view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // A recycled row without a holder tag is returned unchanged.
            if(viewHolder != null) {
                if(!thing.isDelete) {
                    viewHolder.name.setText(thing.title);
                    viewHolder.name.setEnabled(true);
                } else {
                    // For a deleted thing titled "cup" the row shows the deleted string in
                    // parentheses followed by "cup", disabled so it looks inactive.
                    viewHolder.name.setText("(" + getString(R.string.deleted) + ")" + thing.title);
                    viewHolder.name.setEnabled(false);
                }
            }
            return view;
        }

        class ViewHolder {
            @InjectView(R.id.thing_name)
            TextView name;
        }
    }

    class HeaderHolder {
        @InjectView(R.id.notice)
        TextView mTitle;
    }
}

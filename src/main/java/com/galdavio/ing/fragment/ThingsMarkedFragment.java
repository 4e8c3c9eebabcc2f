/*
 * Shows the user's marked things in a pull-to-refresh list that has a title header, a footer
 * holding a hot-things list and a search link, and an empty-state footer. onCreateView builds
 * these list decorations, onViewCreated fills the adapter from the local store, and onResume
 * reloads the local marks in the background and asks the server for marked and hot things. Server
 * fetches are throttled by timestamps kept in preferences unless a pull or the first footer setup
 * forces them. Each response is written to the local store before an adapter is refilled.
 */
package com.galdavio.ing.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.BaseFragment;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.adapter.BaseArrayAdapter;
import com.galdavio.ing.adapter.MarkedThingsAdapter;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.utils.Constants;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.Res;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * 
 * ThingsMarked fragment
 * 
 */

public class ThingsMarkedFragment extends BaseFragment {

	@InjectView(R.id.pull_refresh_layout)
	PullToRefreshLayout mPullRefresh;

	@InjectView(R.id.lst_things)
	ListView mMarkedListView;

	@InjectView(R.id.color_egg)
	View mColorEgg;

	/**
	 * Holds the footer view whose tag carries the HeaderHolder; updateHotThing reads that tag to
	 * reach the hot-things list.
	 */
	View header;

	/**
	 * Empty-state footer, attached while the adapter has no items and removed otherwise.
	 */
	View notFound;

	MarkedThingsAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_things_marked, null);
		Views.inject(this, v);

		View footer = inflater.inflate(R.layout.list_footer_thing_marked, null);
		// The hot-things footer is added before the empty-state footer, so the footer count is 2
		// only while the empty-state view is attached.
		mMarkedListView.addFooterView(footer);
		// The hot things and the find-more link live in this footer.
		header = footer;
		HeaderHolder holder = new HeaderHolder();
		Views.inject(holder, header);
		header.setTag(holder);
		initHeader(holder);

		// for no marked thing
		notFound = inflater.inflate(R.layout.list_footer_no_marked, null);
		// Passing false makes the empty-state row unselectable, so taps on it fire no item click.
		mMarkedListView.addFooterView(notFound, null, false);

		// header title
		View headerTitle = inflater.inflate(
				R.layout.list_header_title_marked_things, null);
		if (headerTitle != null) {
			View addThing = headerTitle.findViewById(R.id.add_thing);
			if (addThing != null) {
				addThing.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showSearch();
					}
				});
			}
		}
		// All headers and footers are added here, before initView sets the adapter in
		// onViewCreated.
		mMarkedListView.addHeaderView(headerTitle);
		
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	private void initView() {
		mAdapter = new MarkedThingsAdapter(getActivity(),
				Thing.Manager.getByMark(true));

		mMarkedListView.setAdapter(mAdapter);

		if (mAdapter.getCount() > 0) {
			mMarkedListView.removeFooterView(notFound);
		}

		mMarkedListView.setOnTouchListener(this);

		// A pull syncs the marks from the server.
		ActionBarPullToRefresh.from(getActivity())
				.theseChildrenArePullable(mMarkedListView)
				.listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						updateMarkedThing(true);
					}
				})
				.setup(mPullRefresh);

		mMarkedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter here wraps the headers and footers, which carry null data, so a tap
				// on one of them yields null and is skipped.
				Thing thing = (Thing) parent.getAdapter().getItem(position);
				if (thing != null) {
					IntentUtils.goThing(getActivity(), thing.id, thing.title);
				}
			}
		});
	}

	private void initHeader(HeaderHolder holder) {
		holder.mMoreThings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSearch();
			}
		});

		holder.mHotThing.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 注意这里 是带header 的position
				int realPos = position - ((ListView) parent).getHeaderViewsCount();
				// With one header, position 1 becomes item 0; a tap on a header gives a negative
				// index and is ignored.
				if (realPos >= 0) {
					Thing thing = (Thing) parent.getAdapter().getItem(realPos);
					IntentUtils.goThing(getActivity(), thing.id, thing.title);
				}
			}
		});

		// This forced fetch also stamps the hot-update time, so the unforced call in onResume
		// right after it skips the network until the interval passes.
		updateHotThing(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The local reload and the marked sync run only when the activity reports that no login is
		// needed; hot things update either way.
		if (!((BaseActivity)getActivity()).needLogin()) {
			new AsyncTask<Void, Void, List<Thing>>() {

				@Override
				protected List<Thing> doInBackground(Void... params) {
					List<Thing> things = Thing.Manager.getByMark(true);
					for (Thing t : things) {
						t.refresh();
					}
					return things;
				}

				@Override
				protected void onPostExecute(List<Thing> result) {
					super.onPostExecute(result);
					mAdapter.clear();
					mAdapter.addAll(result);
					mAdapter.notifyDataSetChanged();
					// detach footer for no marked
					if (mAdapter.getCount() > 0) {
						mMarkedListView.removeFooterView(notFound);
					} else {
						// Fewer than two footers means only the hot-things footer is present, so
						// the empty-state view is added back without being added twice.
						if (mMarkedListView.getFooterViewsCount() < 2) {
							mMarkedListView.addFooterView(notFound, null, false);
						}
					}
				}
			}.execute();
			// Unforced, so it queues a request only if more than MARKED_UPDATE_INTERVAL
			// milliseconds have passed since the last stamp.
			updateMarkedThing();
			
		}
		updateHotThing();
		
		// Each resume shows the color egg with a 1 in 100 chance and hides it otherwise.
		mColorEgg.setVisibility(Math.random() < 0.01 ? View.VISIBLE : View.GONE);
	}

	private void updateMarkedThing() {
		updateMarkedThing(false);
	}

	private void updateMarkedThing(boolean force) {
		long lastTime = PreferenceUtils.getLastUpdateMarkedTime();
		if (System.currentTimeMillis() - lastTime > Constants.MARKED_UPDATE_INTERVAL
				|| force) {

			Response.Listener<List<Thing>> listener = new Response.Listener<List<Thing>>() {

				@Override
				public void onResponse(final List<Thing> response) {
					try {
						// Server marks replace the local ones: every mark is cleared first, then
						// set again only for things in the response.
						Thing.Manager.clearMark();

						for (Thing t : response) {
							// Stored now, as the parsed thing's own store is queued.
							Thing.Manager.update(t);
							t.setMarked(true);
						}

						// Rereads the store instead of using the response list, so the adapter
						// shows the stored, refreshed objects.
						List<Thing> things = Thing.Manager.getByMark(true);
						for (Thing t : things) {
							t.refresh();
						}

						mAdapter.clear();
						mAdapter.addAll(things);
						mAdapter.notifyDataSetChanged();

						// Stops the pull indicator whether the sync was forced or not; any
						// exception thrown in these steps is caught and dropped.
						mPullRefresh.setRefreshComplete();

						if (mAdapter.getCount() > 0) {
							mMarkedListView.removeFooterView(notFound);
						} else {
							if (mMarkedListView.getFooterViewsCount() < 2) {
								mMarkedListView.addFooterView(notFound, null,
										false);
							}
						}
					} catch (Exception e) {
					}
				}
			};

			RequestUtils.AlertErrorListener errorListener = new RequestUtils.AlertErrorListener(
					getActivity()) {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The base listener handles the error first, then the pull indicator is
					// stopped so it does not keep spinning after a failed sync.
					super.onErrorResponse(error);
					mPullRefresh.setRefreshComplete();
				}
			};

			OkRequest<List<Thing>> request = RequestUtils.markedThingRequest(
					ThingsApp.getApp().getCurrentUserId(), listener, errorListener);

			OkVolley.getInstance().getRequestQueue().add(request);

			PreferenceUtils
					.setLastUpdateMarkedTime(System.currentTimeMillis());
		}
	}

	private void updateHotThing() {
		updateHotThing(false);
	}

	private void updateHotThing(boolean force) {

		long lastTime = PreferenceUtils.getLastUpdateHotTime();
		if (System.currentTimeMillis() - lastTime > Constants.HOT_UPDATE_INTERVAL
				|| force) {

			RequestUtils.AlertErrorListener errorListener = new RequestUtils.AlertErrorListener(getActivity());
			Response.Listener<List<Thing>> listener = new Response.Listener<List<Thing>>() {

				@Override
				public void onResponse(List<Thing> response) {

					try {
						for (Thing t : response) {
							Thing.Manager.update(t);
						}

						HotThingsAdapter adapter = new HotThingsAdapter(
								getActivity(), response);
						HeaderHolder holder = (HeaderHolder) header.getTag();
						holder.mHotThing.setAdapter(adapter);
						// The hot list is made visible only when at least two hot things arrive;
						// with zero or one it keeps the visibility the layout gave it.
						if (response.size() >= 2) {
							holder.mHotThing.setVisibility(View.VISIBLE);
						}

					} catch (Exception e) {
					}
				}
			};
			OkRequest<List<Thing>> request = RequestUtils
					.hotThingRequest(listener, errorListener);
			OkVolley.getInstance().getRequestQueue().add(request);

			PreferenceUtils.setLastUpdateHotTime(System.currentTimeMillis());
		}
	}

	// ------------ util of Things ---------------//

	private void showSearch() {
		IntentUtils.goSearch(getActivity());
	}

	// -------------- Hot things adapter----------------//

	class HotThingsAdapter extends BaseArrayAdapter<Thing> {

		List<Thing> mThings;

		public HotThingsAdapter(Context context, List<Thing> objects) {
			super(context, objects);
			mThings = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Thing thing = getItem(position);
			ViewHolder holder;

			// A row is inflated once and its holder is stored as the plain tag, so recycled rows
			// reuse that holder instead of finding their views again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_hot_thing,
						null);

				holder = new ViewHolder();
				Views.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (holder != null) {
				holder.name.setText(thing.title);
				holder.member.setText(Res.getString(R.string.members,
						thing.markerCount));
				// The thing id goes under a separate tag key, so it sits beside the holder tag
				// without replacing it.
				convertView.setTag(R.id.thing_id, thing.id);
			}

			return convertView;
		}

		class ViewHolder {
			@InjectView(R.id.thing_name)
			TextView name;
			@InjectView(R.id.thing_member_count)
			TextView member;
		}
	}

	// holder for header
	class HeaderHolder {
		@InjectView(R.id.hot_things)
		ListView mHotThing;
		@InjectView(R.id.find_more_things)
		TextView mMoreThings;
	}
}

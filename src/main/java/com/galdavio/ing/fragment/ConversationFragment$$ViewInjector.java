/*
 * Binds the conversation screen's views to their fields on ConversationFragment. inject looks up
 * five views by resource id through the finder and casts each one to the type its field expects.
 * reset clears the same five fields.
 */
package com.galdavio.ing.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;
import com.galdavio.ing.view.SendCompatView;
import com.galdavio.ing.view.VolumeView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class ConversationFragment$$ViewInjector {

    public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.ConversationFragment target, Object source) {
        View view;
        view = finder.findById(source, R.id.pull_refresh_layout);
        target.mPullRefresh = (PullToRefreshLayout) view;
        view = finder.findById(source, R.id.list_conversations);
        target.mConversationListView = (ListView) view;
        view = finder.findById(source, R.id.sender);
        target.mSenderView = (SendCompatView) view;
        view = finder.findById(source, R.id.volume);
        target.mVolume = (VolumeView) view;
        view = finder.findById(source, R.id.thing_name);
        target.mThingName = (TextView) view;
    }

    /**
     * Sets every field that inject filled to null, so the fragment no longer holds views it no
     * longer shows.
     */
    public static void reset(com.galdavio.ing.fragment.ConversationFragment target) {
        target.mPullRefresh = null;
        target.mConversationListView = null;
        target.mSenderView = null;
        target.mVolume = null;
        target.mThingName = null;
    }
}

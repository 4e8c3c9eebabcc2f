/*
 * Binds the five widget fields of a WhisperFragment to views found by id under the given source,
 * casting each to its field type, and clears them again; a mismatched view type fails with
 * ClassCastException at the cast.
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

public class WhisperFragment$$ViewInjector {
  /**
   * Each lookup goes through the Butter Knife finder, so source may be whatever that finder
   * resolves ids against; WhisperFragment passes its inflated root view.
   */
  public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.WhisperFragment target, Object source) {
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
   * Nulls every injected field so the fragment stops holding views it no longer shows.
   */
  public static void reset(com.galdavio.ing.fragment.WhisperFragment target) {
    target.mPullRefresh = null;
    target.mConversationListView = null;
    target.mSenderView = null;
    target.mVolume = null;
    target.mThingName = null;
  }
}

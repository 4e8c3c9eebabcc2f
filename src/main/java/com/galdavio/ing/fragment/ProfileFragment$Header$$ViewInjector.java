/*
 * Fills the seven view fields of a ProfileFragment.Header holder by looking up each id in the
 * source through the finder and casting it to the field's type; reset nulls the same seven fields.
 */
package com.galdavio.ing.fragment;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

public class ProfileFragment$Header$$ViewInjector {
  public static void inject(Views.Finder finder, final ProfileFragment.Header target, Object source) {
    View view;
    // Each cast throws ClassCastException if the layout holds a view of another type under that
    // id.
    view = finder.findById(source, R.id.avatar);
    target.avatarView = (com.galdavio.ing.view.AvatarView) view;
    view = finder.findById(source, R.id.username);
    target.userName = (android.widget.TextView) view;
    view = finder.findById(source, R.id.user_gender);
    target.gender = (android.widget.TextView) view;
    view = finder.findById(source, R.id.find_more_things);
    target.more = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.marked_things);
    target.markedThing = (com.galdavio.ing.view.ThingCollectionView) view;
    view = finder.findById(source, R.id.talk_to_her);
    target.talkView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.user_distance);
    target.distanceView = (android.widget.TextView) view;
  }

  /**
   * Clears exactly the fields inject sets, so a reset holder keeps none of those view references.
   */
  public static void reset(ProfileFragment.Header target) {
    target.avatarView = null;
    target.userName = null;
    target.gender = null;
    target.more = null;
    target.markedThing = null;
    target.talkView = null;
    target.distanceView = null;
  }
}

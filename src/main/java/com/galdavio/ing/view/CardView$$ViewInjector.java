/*
 * Binds each injected field of a CardView to the child view with the matching layout id, and
 * clears them again. inject looks up every id through the supplied finder against the source
 * object and casts the result to the field's declared type. A view of another type under one of
 * these ids fails with a ClassCastException. reset nulls the same twelve fields, so the target no
 * longer holds references to its children.
 */
package com.galdavio.ing.view;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

public class CardView$$ViewInjector {
  /**
   * Each lookup is assigned straight to its field with no null check, so whatever the finder
   * returns for an id ends up in the field.
   */
  public static void inject(Views.Finder finder, final com.galdavio.ing.view.CardView target, Object source) {
    View view;
    view = finder.findById(source, R.id.username);
      target.mUserName = (android.widget.TextView) view;
    view = finder.findById(source, R.id.avatar);
      target.mAvatar = (com.galdavio.ing.view.AvatarView) view;
    view = finder.findById(source, R.id.thing_name);
      target.mThingName = (android.widget.TextView) view;
    view = finder.findById(source, R.id.card_message);
      target.mMessageView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.card_image);
      target.mImageView = (com.galdavio.ing.view.RateImageView) view;
    view = finder.findById(source, R.id.card_distance_time);
      target.mDistanceTime = (android.widget.TextView) view;
    view = finder.findById(source, R.id.card_avatars);
      target.mAvatarsLayout = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.card_how_many_members);
      target.mHowManyMembersView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.card_message_count);
      target.mMessageCount = (android.widget.TextView) view;
    view = finder.findById(source, R.id.card_reply);
      target.mReplyView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.card_like);
      target.mLikeCount = (android.widget.TextView) view;
    // mTrash is declared as a plain View, so any view type under card_trash is accepted without a
    // cast.
    view = finder.findById(source, R.id.card_trash);
      target.mTrash = view;
  }

  /**
   * Must clear exactly the fields inject sets; a field added to inject but not here would stay
   * bound after reset.
   */
  public static void reset(CardView target) {
    target.mUserName = null;
    target.mAvatar = null;
    target.mThingName = null;
    target.mMessageView = null;
    target.mImageView = null;
    target.mDistanceTime = null;
    target.mAvatarsLayout = null;
    target.mHowManyMembersView = null;
    target.mMessageCount = null;
    target.mReplyView = null;
    target.mLikeCount = null;
    target.mTrash = null;
  }
}

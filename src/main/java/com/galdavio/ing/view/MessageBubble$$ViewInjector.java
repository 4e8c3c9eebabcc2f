/*
 * Binds the eleven injected fields of a MessageBubble to the children with matching ids, and
 * clears them again. inject casts each looked-up view to its field's type, and reset nulls the
 * same fields. MessageBubble runs injection again each time it replaces its inflated layouts, so
 * these fields are reassigned to the newest children.
 */
package com.galdavio.ing.view;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

public class MessageBubble$$ViewInjector {
  /**
   * MessageBubble passes itself as source, so ids from both its time-session row and its bubble
   * layout resolve here.
   */
  public static void inject(Views.Finder finder, final com.galdavio.ing.view.MessageBubble target, Object source) {
    View view;
    view = finder.findById(source, R.id.username);
      target.mUserName = (android.widget.TextView) view;
    view = finder.findById(source, R.id.avatar);
      target.mAvatarView = (com.galdavio.ing.view.AvatarView) view;
    view = finder.findById(source, R.id.message_context);
      target.mContextView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.message_image);
      target.mImageView = (com.galdavio.ing.view.RateImageView) view;
    view = finder.findById(source, R.id.message_distance);
      target.mDistanceView = (android.widget.TextView) view;
    view = finder.findById(source, R.id.time_session);
      target.mTimeSession = (android.widget.TextView) view;
    view = finder.findById(source, R.id.time_session_layout);
      target.mTimeSessionLayout = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.action_layout);
      target.mActionLayout = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.action_session);
      target.mActionSession = (android.widget.TextView) view;
    view = finder.findById(source, R.id.message_session);
      target.mMessageSession = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.status_indicator);
      target.mStatusIndicator = (com.galdavio.ing.view.DotJumpView) view;
  }

  /**
   * Must clear exactly the fields inject sets, or stale children stay referenced.
   */
  public static void reset(MessageBubble target) {
    target.mUserName = null;
    target.mAvatarView = null;
    target.mContextView = null;
    target.mImageView = null;
    target.mDistanceView = null;
    target.mTimeSession = null;
    target.mTimeSessionLayout = null;
    target.mActionLayout = null;
    target.mActionSession = null;
    target.mMessageSession = null;
    target.mStatusIndicator = null;
  }
}

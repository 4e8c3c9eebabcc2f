/*
 * Renders one chat message as a bubble: on the right for the signed-in user's messages, on the
 * left for others. setMessage rebuilds children only when the side changes; it then inflates a
 * time-session row and that side's bubble layout and re-runs injection. It then fills the avatar
 * and time. handleActionMessage replaces the bubble with a one-line notice for like actions. Other
 * messages show text and distance, plus either a local image with a status indicator or the server
 * image.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.model.Images;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.utils.BitmapUtils;
import com.galdavio.ing.utils.ImageUtils;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.Res;
import com.galdavio.ing.utils.RoundCornerBitmapDisplayer;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.Utils;

public class MessageBubble extends LinearLayout {

  public static final int LEFT_ORIENT = 0;
  public static final int RIGHT_ORIENT = 1;

  @InjectView(R.id.username)
  TextView mUserName;

  @InjectView(R.id.avatar)
  AvatarView mAvatarView;

  @InjectView(R.id.message_context)
  TextView mContextView;

  @InjectView(R.id.message_image)
  RateImageView mImageView;

  @InjectView(R.id.message_distance)
  TextView mDistanceView;

  @InjectView(R.id.time_session)
  TextView mTimeSession;

  @InjectView(R.id.time_session_layout)
  ViewGroup mTimeSessionLayout;

  Message mMessage;

  @InjectView(R.id.action_layout)
  ViewGroup mActionLayout;

  @InjectView(R.id.action_session)
  TextView mActionSession;

  @InjectView(R.id.message_session)
  ViewGroup mMessageSession;

  @InjectView(R.id.status_indicator)
  DotJumpView mStatusIndicator;

  /**
   * -1 matches neither orientation, so the first setMessage always inflates.
   */
  int mOrient = -1;

  public MessageBubble(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setMessage(Message message) {
    // Rebinding is skipped only for the same nonzero id with the same action; an id of 0 always
    // rebinds.
    if (mMessage == null || message.id == 0 || message.id != mMessage.id
        || mMessage.action != message.action) {
      mMessage = message;
      int orient = getOrient(message);
      if (orient != mOrient) {
        clearChildren();
        // Inflated with a null parent, so the layout_ attributes on each layout's root are not
        // applied.
        View session = LayoutInflater.from(getContext()).inflate(R.layout.list_item_time_session, null);
        View bubble =
            LayoutInflater.from(getContext()).inflate(
                orient == LEFT_ORIENT ? R.layout.list_item_message_by_other
                    : R.layout.list_item_message_by_mine, null);
        addView(session);
        addView(bubble);
        Views.inject(this);
        mOrient = orient;
      }
      mAvatarView.setUser(mMessage.submitter);
      mTimeSession.setText(mMessage.getTimeString());
      // The time header starts hidden on every bind; callers reveal it with showTimeSession after
      // setMessage.
      mTimeSessionLayout.setVisibility(View.GONE);
      if (!handleActionMessage()) {
        mUserName.setText(mMessage.submitter.name);
        if (StringUtils.isNotEmpty(mMessage.content)) {
          mContextView.setAutoLinkMask(Linkify.ALL);
          mContextView.setText(mMessage.content);
          mContextView.setVisibility(View.VISIBLE);
        } else {
          mContextView.setVisibility(View.GONE);
        }
        mDistanceView.setText(mMessage.getDistanceString());
        // A positive sendStatus uses the local image and the status indicator: 1 shows the jumping
        // dots, 2 the failed text, and other values leave the indicator's content unchanged.
        if (mMessage.sendStatus > 0) {
          if (StringUtils.isNotEmpty(mMessage.localImageUri)) {
            Bitmap bm =
                BitmapUtils.getImage(getContext(), Uri.parse(mMessage.localImageUri), Utils
                    .dip2px(getContext(), Res.getDimension(R.dimen.photo_small)));
            mImageView.setImageBitmap(bm, new RoundCornerBitmapDisplayer(20));
            mImageView.setVisibility(View.VISIBLE);
          } else {
            mImageView.setVisibility(View.GONE);
          }
          // Local images are not clickable.
          mImageView.setOnClickListener(null);
          switch (mMessage.sendStatus) {
            case 1:
              mStatusIndicator.setText("");
              mStatusIndicator.showDot(true);
              // DotJumpView restarts its animation only if this layout pass changes its bounds.
              mStatusIndicator.requestLayout();
              break;
            case 2:
              mStatusIndicator.setText(R.string.send_failed);
              mStatusIndicator.showDot(false);
              break;
            default:
              break;
          }
          mStatusIndicator.setVisibility(View.VISIBLE);
        } else {
          if (mMessage.images != null && mMessage.images.length > 0) {
            mImageView.setImageUrl(mMessage.images[0].medium, ImageUtils.getLoader(), null,
                new RoundCornerBitmapDisplayer(20));
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                // Reads mMessage at click time, so it opens the first image of whichever message
                // is bound then.
                showBigPhoto(mMessage.images[0]);
              }
            });
          } else {
            mImageView.setVisibility(View.GONE);
          }
          mStatusIndicator.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Returns true when the message is a like action shown as a notice. Both sections are reset
   * first, so a reused view recovers from an earlier like.
   */
  private boolean handleActionMessage() {
    mMessageSession.setVisibility(View.VISIBLE);
    mActionLayout.setVisibility(View.GONE);

    boolean consumed = false;
    switch (mMessage.action) {
      case Message.ACTION_LIKE:
        consumed = true;
        mMessageSession.setVisibility(View.GONE);
        mActionSession.setText(mMessage.content);
        mActionLayout.setVisibility(View.VISIBLE);
        break;
    }
    return consumed;
  }

  public void showTimeSession() {
    mTimeSessionLayout.setVisibility(View.VISIBLE);
  }

  private void clearChildren() {
    removeAllViews();
  }

  private int getOrient(Message message) {
    // submitter is dereferenced here, so every message must have one.
    return message.submitter.id == ThingsApp.getApp().getCurrentUserId() ? RIGHT_ORIENT : LEFT_ORIENT;
  }

  private void showBigPhoto(Images images) {
    IntentUtils.showPhoto(getContext(), images);
  }

}

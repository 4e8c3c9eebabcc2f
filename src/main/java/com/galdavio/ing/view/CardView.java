/*
 * Displays one group chat as a card: the cover message's author, text, image and time; member,
 * reply and like counts; and a delete control shown only to the chat's owner. setChat is the entry
 * point. When the id matches the chat already shown, it refreshes that chat. Otherwise it binds
 * the new chat and picks the disbanded or normal layout from the chat and its thing. The normal
 * path sets the cover message, syncs the avatar children, fills the counts and attaches listeners.
 * The like and delete listeners send Volley requests whose responses go back into setChat only
 * while the card still shows the same chat id.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.Views;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.ui.dialog.AlertDialogFragment;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.BaseActivity;
import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Images;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.network.NetworkErrorHelper;
import com.galdavio.ing.utils.ImageUtils;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.Res;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.Utils;

public class CardView extends LinearLayout {

  /**
   * At 0, memberShow in addAvatars is 0 for any non-negative member count, so no avatar children
   * are added.
   */
  public static final int MAX_MEMBERS_AVATAR = 0;
  public static final boolean DEBUG = false;

  @InjectView(R.id.card_avatars)
  LinearLayout mAvatarsLayout;

  @InjectView(R.id.card_like)
  TextView mLikeCount;

  @InjectView(R.id.card_reply)
  TextView mReplyView;

  @InjectView(R.id.card_how_many_members)
  TextView mHowManyMembersView;

  @InjectView(R.id.card_trash)
  View mTrash;

  @InjectView(R.id.card_image)
  RateImageView mImageView;

  @InjectView(R.id.avatar)
  AvatarView mAvatar;

  @InjectView(R.id.card_message)
  TextView mMessageView;

  @InjectView(R.id.thing_name)
  TextView mThingName;

  @InjectView(R.id.card_distance_time)
  TextView mDistanceTime;

  @InjectView(R.id.username)
  TextView mUserName;

  @InjectView(R.id.card_message_count)
  TextView mMessageCount;

  /**
   * Shared by every avatar child added in addAvatars: 24dp square with a 6dp right margin, built
   * once in the constructor.
   */
  LayoutParams avatarLayoutParams;
  /**
   * Chat currently shown; null until the first setChat. Every listener reads it when it fires, so
   * a click acts on whatever chat is bound at that moment.
   */
  Chat mChat;
  Context mContext;

  public CardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.view_card, this);
    mContext = context;
    avatarLayoutParams =
        new LinearLayout.LayoutParams(Utils.dip2px(context, 24), Utils.dip2px(context, 24));
    avatarLayoutParams.setMargins(0, 0, Utils.dip2px(context, 6), 0);
    // Injection must follow inflate, because the ids are looked up among the children that inflate
    // just added.
    Views.inject(this);
  }

  @SuppressWarnings("deprecation")
  public void setChat(Chat chat) {
    // Same id: the incoming object is not stored; the card redraws counts or the disbanded state
    // from mChat after refresh. A null chat throws NullPointerException at chat.id.
    if (mChat != null && mChat.id == chat.id) {
      mChat.refresh();
      if (mChat.isDisbanded) {
        updateDisbandChat();
      } else {
        updateStaticInfo();
      }
    } else {
      mChat = chat;
      setTag(chat.id);
      Thing thing = Thing.getById(chat.thingId);
      if (thing != null) {
        mThingName.setText(thing.title);
        // The title is filled in but hidden; showThingName is what makes it visible in place of
        // the author.
        mThingName.setVisibility(View.GONE);

        // A deleted thing is shown like a disbanded chat even when the chat itself is not
        // disbanded.
        if (mChat.isDisbanded || thing.isDelete) {
          updateDisbandChat();
        } else {
          updateNormalChat();
        }
      } else {
        // Without a known thing, the chat is still shown normally and the title keeps whatever
        // text and visibility it had.
        updateNormalChat();
      }
    }
    // Content and visibility may have changed the card's size, so layout is redone before the
    // redraw.
    requestLayout();
    invalidate();
  }

  /**
   * Swaps the author avatar and name for the thing title. setChat hides the title again for a new
   * chat with a known thing, but never makes the avatar or name visible again.
   */
  public void showThingName() {
    mThingName.setVisibility(View.VISIBLE);
    mAvatar.setVisibility(View.GONE);
    mUserName.setVisibility(View.GONE);
  }

  // 简单计算高度
  private void setImageHeight(Images image) {
    // Height follows the image's aspect ratio at the view's current width. For example, a 400x300
    // image shown 200px wide gets 200 * 0.75 = 150px. A width of 0 before layout gives 0.
    int width = mImageView.getWidth();
    double whRate = (double) image.height / (double) image.width;
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, (int) (width * whRate));
    mImageView.setLayoutParams(lp);
  }

  /**
   * Disables the card and shows the deleted notice in place of content. Time/distance becomes
   * INVISIBLE rather than GONE, so it keeps its space. Listeners and avatars from an earlier
   * normal binding are left as they were.
   */
  private void updateDisbandChat() {
    setEnabled(false);
    mImageView.setVisibility(View.GONE);
    mMessageView.setVisibility(View.VISIBLE);
    mMessageView.setText(R.string.chat_deleted);

    mLikeCount.setVisibility(View.GONE);
    mReplyView.setVisibility(View.GONE);
    mTrash.setVisibility(View.GONE);

    mDistanceTime.setVisibility(View.INVISIBLE);
  }

  @SuppressWarnings("deprecation")
  private void updateNormalChat() {
    setEnabled(true);
    // updateStaticInfo makes the reply and like views visible again after a disbanded binding hid
    // them; the trash view's visibility is set there too.
    setCoverMessage(mChat.firstMessage);
    addAvatars();
    updateStaticInfo();
    setListeners();
  }

  private void addAvatars() {
    // For each index below memberShow, a child already showing that member's user id is kept.
    // Otherwise the child at that index is removed, and a new non-clickable AvatarView is inserted
    // there. Every child is cast to AvatarView.
    int memberShow = Math.min(mChat.memberCount, MAX_MEMBERS_AVATAR);
    int i = 0;
    for (i = 0; i < memberShow; i++) {
      if (mAvatarsLayout.getChildCount() > i
          && ((AvatarView) mAvatarsLayout.getChildAt(i)).getUserId() == mChat.members[i].id) {
        continue;
      } else if (mAvatarsLayout.getChildCount() > i) {
        mAvatarsLayout.removeViewAt(i);
      }
      AvatarView avatarView = new AvatarView(mContext, mChat.members[i]);
      avatarView.setLayoutParams(avatarLayoutParams);
      avatarView.setClickable(false);
      mAvatarsLayout.addView(avatarView, i);
    }
    for (; i > memberShow; i--) {
      if (mAvatarsLayout.getChildCount() >= i) {
        mAvatarsLayout.removeViewAt(i - 1);
      }
    }
  }

  private void setCoverMessage(Message cover) {
    // A null cover leaves the text, image, time and author of the previously bound chat in place.
    if (cover != null) {
      if (StringUtils.isNotEmpty(cover.content)) {
        mMessageView.setText(cover.content);
        mMessageView.setVisibility(View.VISIBLE);
      } else {
        mMessageView.setVisibility(View.GONE);
      }
      if (cover.images != null && cover.images.length > 0) {
        // Only the first image is shown, at its medium URL. Its height/width ratio is passed to
        // setWhRate; for example, 300 high by 400 wide gives 0.75.
        mImageView.setImageUrl(cover.images[0].medium, ImageUtils.getLoader());
        Images image = cover.images[0];
        mImageView.setWhRate((double) image.height / (double) image.width);
        mImageView.setVisibility(View.VISIBLE);
      } else {
        mImageView.setVisibility(View.GONE);
      }
      mDistanceTime.setText(cover.getTimeString());
      mDistanceTime.setVisibility(View.VISIBLE);

      mAvatar.setUser(cover.submitter);
      // submitter is dereferenced directly, so a cover message must have one.
      mUserName.setText(cover.submitter.name);
    }
  }

  private void updateStaticInfo() {
    // Reply and like labels are empty when their count is 0, so the like view then shows only its
    // icon, chosen by isLiked.
    mHowManyMembersView
        .setText(mContext.getString(R.string.how_many_people_attended, mChat.memberCount));
    mReplyView.setVisibility(View.VISIBLE);
    mReplyView.setText(mChat.messageCount > 0
        ? Res.getString(R.string.messge_count, mChat.messageCount) : "");
    mLikeCount.setVisibility(View.VISIBLE);
    mLikeCount.setText(
        mChat.likeCount > 0 ? Res.getString(R.string.like_count, mChat.likeCount) : "");
    mLikeCount.setCompoundDrawablesWithIntrinsicBounds(
        Res.getDrawable(mChat.isLiked() ? R.drawable.ic_liked : R.drawable.ic_like), null, null,
        null);
    // The trash control appears only when the chat owner is the signed-in user; owner must be
    // non-null.
    if (mChat.owner.id == ThingsApp.getApp().getCurrentUserId()) {
      mTrash.setVisibility(View.VISIBLE);
    } else {
      mTrash.setVisibility(View.GONE);
    }
  }

  /**
   * Used by the reply view. Without an authenticator it starts login on the hosting activity,
   * otherwise it opens the chat screen. The context must be a BaseActivity or the cast fails.
   */
  OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      if (ThingsApp.getApp().getAuthenticator() == null) {
        ((BaseActivity) getContext()).login();
      } else {
        IntentUtils.goChat(mContext, mChat.id, Message.TYPE_GROUP, true, true);
      }
    }
  };

  private void setListeners() {
    mReplyView.setOnClickListener(clickListener);
    mLikeCount.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (ThingsApp.getApp().getAuthenticator() == null) {
          ((BaseActivity) getContext()).login();
        } else {
          // The id is captured now; the response is bound only while the card still shows it.
          final int chatId = mChat.id;
          // Requests the opposite of the current like state, so each tap toggles it.
          boolean toBeLiked = !mChat.isLiked();
          final OkRequest<Chat> request =
              RequestUtils.likeChatRequest(chatId, toBeLiked, new Response.Listener<Chat>() {
                @Override
                public void onResponse(Chat response) {
                  // The response is marked joined and active before the id check, so this happens
                  // even when the card has moved on.
                  response.setJoined(true);
                  response.setActiveTime(System.currentTimeMillis());
                  if (mChat.id == chatId) {
                    setChat(response);
                  }
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  Toast.makeText(getContext(), NetworkErrorHelper.getErrorString(error),
                      2000).show();
                }
              });
          OkVolley.getInstance().getRequestQueue().add(request);
        }
      }
    });

    mTrash.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Asks for confirmation first: only the positive button sends the disband request; cancel
        // sends nothing.
        AlertDialogFragment fragment =
            AlertDialogFragment.create(getContext(), null, Res.getString(R.string.confirm_delete_chat));
        fragment.setNegativeButton(Res.getString(R.string.cancel), null);
        fragment.setPositiveButton(Res.getString(R.string.chat_delete), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The id is read when the user confirms, not when the dialog opened.
            final int chatId = mChat.id;
            final OkRequest<Chat> request =
                RequestUtils.disbandChat(chatId, new Response.Listener<Chat>() {
                  @Override
                  public void onResponse(Chat response) {
                    // Bound only while the card still shows the chat that was confirmed.
                    if (mChat.id == chatId) {
                      setChat(response);
                    }
                  }
                }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getContext(), NetworkErrorHelper.getErrorString(error),
                        2000).show();
                  }
                });
            OkVolley.getInstance().getRequestQueue().add(request);
          }
        });

        // Needs a BaseActivity context for its support fragment manager.
        fragment.show(((BaseActivity) getContext()).getSupportFragmentManager(), "create");

      }
    });
  }
}

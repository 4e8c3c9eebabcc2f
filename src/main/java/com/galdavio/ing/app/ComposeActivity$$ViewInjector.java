/*
 * Connects ComposeActivity's view fields to the views of its layout. inject looks up each view by
 * resource id through the given finder, casts it to the field's declared type and stores it,
 * filling sixteen fields. reset sets the same sixteen fields back to null. The fields are
 * package-private in ComposeActivity, so this class has to stay in the same package to reach them.
 */
package com.galdavio.ing.app;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

public class ComposeActivity$$ViewInjector {
  /**
   * Each lookup result is cast straight to the field's type, so a view whose class does not match
   * its field's type throws a ClassCastException here.
   */
  public static void inject(Views.Finder finder, final com.galdavio.ing.app.ComposeActivity target, Object source) {
    View view;
    // One local is reused for every lookup, and each value is stored in its field before the next
    // lookup.
    view = finder.findById(source, R.id.container);
    target.mContainer = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.compose_edittext);
    target.mAutoCompleteText = (com.galdavio.ing.view.AutoCompleteViewExtend) view;
    view = finder.findById(source, R.id.compose_extras);
    target.mExtras = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.compose_image);
    target.mImage = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.compose_image_thumb);
    target.mImageThumb = (com.talderex.volley.OkNetworkImageView) view;
    view = finder.findById(source, R.id.compose_image_remove);
    target.mImageRemove = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.compose_attachment);
    target.mAttachment = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.compose_attachment_title);
    target.mAttachmentTitle = (android.widget.TextView) view;
    view = finder.findById(source, R.id.compose_attachment_text);
    target.mAttachmentText = (android.widget.TextView) view;
    view = finder.findById(source, R.id.compose_bottombar);
    target.mBottomBar = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.compose_action_mention);
    target.mActionMention = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.compose_action_camera);
    target.mActionCamera = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.compose_action_picture);
    target.mActionPicture = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.compose_action_topic);
    target.mActionTopic = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.compose_action_draft);
    target.mActionDraft = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.compose_info_text);
    target.mInfoText = (android.widget.TextView) view;
  }
  /**
   * Clears every field that inject sets, so the activity holds no references to the bound views
   * after this call.
   */
  public static void reset(com.galdavio.ing.app.ComposeActivity target) {
    target.mContainer = null;
    target.mAutoCompleteText = null;
    target.mExtras = null;
    target.mImage = null;
    target.mImageThumb = null;
    target.mImageRemove = null;
    target.mAttachment = null;
    target.mAttachmentTitle = null;
    target.mAttachmentText = null;
    target.mBottomBar = null;
    target.mActionMention = null;
    target.mActionCamera = null;
    target.mActionPicture = null;
    target.mActionTopic = null;
    target.mActionDraft = null;
    target.mInfoText = null;
  }
}

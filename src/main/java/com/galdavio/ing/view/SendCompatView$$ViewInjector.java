/*
 * Butter Knife binding for SendCompatView: inject looks up eight views in the source by id and
 * stores them in the target's fields, casting each to the field's type, while the text-mode
 * indicator and voice recorder are kept as plain views; reset sets all eight fields back to null.
 */
package com.galdavio.ing.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;

public class SendCompatView$$ViewInjector {
  public static void inject(Views.Finder finder, SendCompatView target, Object source) {
    View view;
    view = finder.findById(source, R.id.content);
    target.mContextView = (EditText) view;
    view = finder.findById(source, R.id.image);
    target.mImageView = (ImageView) view;
    view = finder.findById(source, R.id.send);
    target.mSendView = (TextView) view;
    view = finder.findById(source, R.id.voice_mode_indicator);
    target.mVoiceMode = (ImageView) view;
    view = finder.findById(source, R.id.text_layout);
    target.mTextLayout = (ViewGroup) view;
    view = finder.findById(source, R.id.voice_record_layout);
    target.mVoiceLayout = (ViewGroup) view;
    view = finder.findById(source, R.id.text_mode_indicator);
    target.mTextMode = view;
    view = finder.findById(source, R.id.voice_record);
    target.mVoiceRecorder = view;
  }

  /**
   * Clearing the fields drops the view references so the target no longer holds them.
   */
  public static void reset(SendCompatView target) {
    target.mContextView = null;
    target.mImageView = null;
    target.mSendView = null;
    target.mVoiceMode = null;
    target.mTextLayout = null;
    target.mVoiceLayout = null;
    target.mTextMode = null;
    target.mVoiceRecorder = null;
  }
}

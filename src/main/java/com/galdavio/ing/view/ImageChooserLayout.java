/*
 * A checkable frame that inflates a square image, a checkbox and an overlay, and shows the overlay
 * whenever the frame is checked. Callers reach the image through getImageView and can hide the
 * checkbox. Hiding it also drops its click listener, and showing it again does not restore one.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.talderex.ui.view.checkable.CheckableFrameLayout;
import com.talderex.ui.view.checkable.CheckableImageView;
import com.galdavio.ing.R;

public class ImageChooserLayout extends CheckableFrameLayout {

  private final SquaredCheckableImage mImageView;
  private final CheckableImageView mCheckBox;
  private final View mOverlay;

  public ImageChooserLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.image_chooser_layout, this);

    mImageView = (SquaredCheckableImage) findViewById(R.id.item_image);
    mCheckBox = (CheckableImageView) findViewById(R.id.item_button);
    mOverlay = findViewById(R.id.item_overlay);
  }

  public SquaredCheckableImage getImageView() {
    return mImageView;
  }

  public void setShowCheckbox(boolean visible) {
    if (visible) {
      mCheckBox.setVisibility(View.VISIBLE);
    } else {
      mCheckBox.setVisibility(View.GONE);
      mCheckBox.setOnClickListener(null);
    }
  }

  @Override
  public void setChecked(boolean value) {
    super.setChecked(value);
    // Mirrors the checked state visually: overlay visible when checked, gone otherwise.
    mOverlay.setVisibility(value ? View.VISIBLE : View.GONE);
  }
}

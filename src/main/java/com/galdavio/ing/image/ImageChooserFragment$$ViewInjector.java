/*
 * Binds the chooser fragment's five view fields: inject looks up each id through the finder in the
 * given source and casts the result to that field's widget type, and reset sets the same five
 * fields back to null so the fragment stops holding its views.
 */
package com.galdavio.ing.image;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Views;

import com.galdavio.ing.R;

// Generated code from Butter Knife. Do not modify!
public class ImageChooserFragment$$ViewInjector {
  /**
   * A cast throws ClassCastException if the layout gives one of these ids a different widget type
   * from the one the field declares.
   */
  public static void inject(Views.Finder finder, final com.galdavio.ing.image.ImageChooserFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.gridview);
    target.mGridView = (android.widget.GridView) view;
    view = finder.findById(source, R.id.footer);
    target.mFooter = (android.view.ViewGroup) view;
    view = finder.findById(source, R.id.camera);
    target.mCameraIcon = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.checkbox);
    target.mQualityCheckBox = (android.widget.CheckBox) view;
    view = finder.findById(source, R.id.text);
    target.mQualityText = (android.widget.TextView) view;
  }

  public static void reset(com.galdavio.ing.image.ImageChooserFragment target) {
    target.mGridView = null;
    target.mFooter = null;
    target.mCameraIcon = null;
    target.mQualityCheckBox = null;
    target.mQualityText = null;
  }
}

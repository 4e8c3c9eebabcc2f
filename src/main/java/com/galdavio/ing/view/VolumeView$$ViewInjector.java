/*
 * Looks up the avatar view by id in the inflated layout and stores it in the VolumeView field;
 * reset sets that field back to null.
 */
package com.galdavio.ing.view;

import android.view.View;

import butterknife.Views;

import com.galdavio.ing.R;

public class VolumeView$$ViewInjector {
  public static void inject(Views.Finder finder, final com.galdavio.ing.view.VolumeView target, Object source) {
    View view;
    view = finder.findById(source, R.id.avatar);
    target.avatarView = (AvatarView) view;
  }

  public static void reset(com.galdavio.ing.view.VolumeView target) {
    target.avatarView = null;
  }
}

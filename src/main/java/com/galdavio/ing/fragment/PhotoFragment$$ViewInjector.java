/*
 * Binds PhotoFragment's zoomable PhotoView and its network thumbnail view by id, and reset nulls
 * both. inject must run before any image is loaded, since updatePhoto writes to both views.
 */
package com.galdavio.ing.fragment;

import android.view.View;

import butterknife.Views;

import com.talderex.volley.OkNetworkImageView;
import com.galdavio.ing.R;

import uk.co.senab.photoview.PhotoView;

public class PhotoFragment$$ViewInjector {
  public static void inject(Views.Finder finder, final com.galdavio.ing.fragment.PhotoFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.photo);
    target.photoView = (PhotoView) view;
    view = finder.findById(source, R.id.thumb);
    target.thumbView = (OkNetworkImageView) view;
  }

  public static void reset(com.galdavio.ing.fragment.PhotoFragment target) {
    target.photoView = null;
    target.thumbView = null;
  }
}

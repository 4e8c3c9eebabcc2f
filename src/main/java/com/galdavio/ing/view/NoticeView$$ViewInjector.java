/*
 * Butter Knife binding for NoticeView: inject finds the image and notice views in the source by id
 * and casts them into the target's fields, and reset clears both fields to null.
 */
package com.galdavio.ing.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Views;

import com.talderex.volley.OkNetworkImageView;
import com.galdavio.ing.R;

public class NoticeView$$ViewInjector {
  public static void inject(Views.Finder finder, NoticeView target, Object source) {
    View view;
    view = finder.findById(source, R.id.image);
    target.mImage = (OkNetworkImageView) view;
    view = finder.findById(source, R.id.notice);
    target.mNotice = (TextView) view;
  }

  public static void reset(NoticeView target) {
    target.mImage = null;
    target.mNotice = null;
  }
}

/*
 * A ViewPager subclass that adds nothing beyond the inflation constructor.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FourViewPager extends ViewPager {
  public FourViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}

/*
 * A NoticeView that sets the talk icon as its image right after construction.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;

import com.galdavio.ing.R;

public class MyTalkNoticeView extends NoticeView {

  public MyTalkNoticeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setImageResource(R.drawable.icon_talk);
  }

}

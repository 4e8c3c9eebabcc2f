/*
 * Draws three small dots that jump in turn as a busy indicator, or draws as an ordinary TextView
 * once showDot is false. onLayout derives the peak height, downward acceleration and launch speed
 * from the view size and restarts the clock. onDraw advances that clock, places each dot on a
 * parabola delayed 100 ms per index, and calls invalidate to keep animating.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.utils.PaintUtils;
import com.galdavio.ing.utils.Res;

public class DotJumpView extends TextView {

  private static final int DOT_COUNT = 3;
  private static final float DOT_RADIUS = 2f;
  private static final long JUMP_DELAY = 100L;
  private static final long JUMP_TIME = 400L;
  private static final long ANIM_TIME = 800L;

  private float speed;
  private float accelerate;
  private long current;
  private long startTime;
  private float dotY;
  private float dotX;
  private boolean showDot = true;

  public DotJumpView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void showDot(boolean show) {
    showDot = show;
  }

  public void setImageResource(int resId) {
    setBackgroundResource(resId);
    showDot(false);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if(changed) {
      // Peak is the smaller of the height and half the width, and is only recomputed when the
      // bounds change.
      dotY = Math.min(getHeight(), getWidth() / 2);
      accelerate = getAccelerate();
      speed = getSpeed();
      startTime = System.currentTimeMillis();
      current = startTime;
      // Dots are spaced one third of the width apart.
      dotX = (getWidth() / DOT_COUNT);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!showDot) {
      super.onDraw(canvas);
    } else {
      Paint paint = PaintUtils.obtainPaint();
      paint.setColor(Res.getColor(R.color.text_sub));
      // Time advances by a fixed 17 ms per drawn frame rather than by the real clock, so the
      // animation speed follows the frame rate.
      this.current += 17;
      for (int i = 0; i < DOT_COUNT; i++) {
        canvas.drawCircle((DOT_RADIUS + dotX * i), (getHeight() - DOT_RADIUS - getJumpingHeight(this.current - JUMP_DELAY
            * i)), DOT_RADIUS, paint);
      }
      PaintUtils.recyclePaint(paint);
      invalidate();
    }
  }

  private float getAccelerate() {
    float t = ((float) JUMP_TIME / 1000);
    // Makes the dot peak at dotY minus its diameter. With t = 0.4 s and dotY = 20: a = (20 - 4) *
    // 8 / 0.16 = 800 px/s².
    return (dotY - DOT_RADIUS * 2) * 2 * 4 / t / t;
  }

  private float getSpeed() {
    // Launch speed that brings the dot back to the baseline exactly at JUMP_TIME; here 800 * 0.4 /
    // 2 = 160 px/s, peaking at 16 after 0.2 s.
    return accelerate * (float) JUMP_TIME / 1000 / 2;
  }

  private int getJumpingDot(long current) {
    return (int) (((current - startTime) % ANIM_TIME) / (double) JUMP_TIME);
  }

  private float getJumpingHeight(long current) {
    // Each 800 ms cycle is a 400 ms jump and then rest. A negative elapsed time, as for delayed
    // dots at the start, gives height 0 because Java's % keeps the sign.
    float t = (float) ((current - startTime) % ANIM_TIME) / 1000;
    if (t < 0 || t > (float) JUMP_TIME / 1000) {
      return 0;
    } else {
      return speed * t - accelerate * t * t / 2;
    }
  }

}

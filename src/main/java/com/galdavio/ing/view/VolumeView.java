/*
 * Draws two concentric circles behind the current user's avatar, sized by the last volume passed
 * to setVolume. Each onDraw maps the volume to a target radius and steps a red circle toward it by
 * fastStep and a grey circle by slowStep. It keeps the grey circle no smaller than the red one,
 * then invalidates to keep animating.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.InjectView;
import butterknife.Views;

import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.model.User;
import com.galdavio.ing.utils.PaintUtils;
import com.galdavio.ing.utils.Res;

public class VolumeView extends RelativeLayout {
    @InjectView(R.id.avatar)AvatarView avatarView;

    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A layout skips onDraw by default, so without this the circles would never be drawn.
        setWillNotDraw(false);

        View view = LayoutInflater.from(context).inflate(R.layout.view_volume, this);
        Views.inject(this, view);
        // Injection must run first, since avatarView is null until Views.inject assigns it.
        avatarView.setUser(User.getById(ThingsApp.getApp().getCurrentUserId()));
    }

    float min = 72.0F;
    float max = 200.0F;

    int volume = 0;                     // 当前音量
    int maxVolume = 0;                  // 探测到的最大音量数
    int fastStep = 12;                  // 快速长大的步数
    int slowStep = 4;                   // 缓慢缩小的步数
    float fastRadius = min;
    float slowRadius = min;

    public void setVolume(int volume) {
        // maxVolume keeps the raw value before clamping, so it can exceed 100 or be negative.
        if (maxVolume < volume) {
            maxVolume = volume;
        }

        if (volume < 0) {
            volume = 0;
        }

        // The clamped 0..100 value is only read by the next onDraw; nothing here triggers a
        // redraw.
        this.volume = volume > 100 ? 100 : volume;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        int px = getWidth();
        int py = getHeight();

        // For example, volume 50 gives 0.5 * (200 - 72) + 72 = 136.
        float targetRadius = this.volume * 1.0f / 100 * (max - min) + min;

        fastRadius = getRadius(targetRadius, fastRadius, fastStep);
        slowRadius = getRadius(targetRadius, slowRadius, slowStep);

        // 保证 slowRadius >= fastRadius
        if (slowRadius < fastRadius) {
            slowRadius = fastRadius;
        }

        Paint paint = PaintUtils.obtainPaint();
        paint.setColor(Res.getColor(R.color.text_sub));
        // The grey circle is drawn first so the smaller red circle paints on top of it.
        canvas.drawCircle(px/2, py/2, slowRadius, paint);

        paint.setColor(Res.getColor(R.color.ing_red));
        canvas.drawCircle(px/2, py/2, fastRadius, paint);

        PaintUtils.recyclePaint(paint);
        canvas.restore();
        // Schedules the next frame so the radii keep easing toward targetRadius.
        invalidate();
    }

    /**
     * For example, target 136, radius 72, step 12: each call adds 12 until the gap is at most 12,
     * then returns exactly 136.
     */
    private float getRadius(float targetRadius, float radius, int step) {
        // Snapping within one step stops overshoot and jitter around targetRadius.
        if (Math.abs(targetRadius - radius) <= step) {
            radius = targetRadius;
        } else if (targetRadius > radius) {
            radius = radius + step;
        } else {
            radius = radius - step;
        }
        return radius;
    }
}

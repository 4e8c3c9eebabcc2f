/*
 * Network image view that can paint a red dot near its top-right corner; showNotice stores the
 * flag and invalidates, and onDraw paints the dot after the image so it lies on top.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.talderex.volley.OkNetworkImageView;
import com.galdavio.ing.R;
import com.galdavio.ing.utils.PaintUtils;
import com.galdavio.ing.utils.Res;
import com.galdavio.ing.utils.Utils;

public class NetworkImageNoticeView extends OkNetworkImageView {

    private boolean showNotice = false;

    private static final int PADDING_TOP = 10;

    private static final int PADDING_RIGHT = 10;

    private static final float RADIUS = 5.0f;
    public NetworkImageNoticeView(Context context) {
        super(context);
    }

    public NetworkImageNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNotice(boolean showNotice) {
        this.showNotice = showNotice;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (showNotice) {
            Paint paint = PaintUtils.obtainPaint();
            paint.setColor(Res.getColor(R.color.red));
            // The centre is 10dp in from the right edge and 10dp down from the top, so a
            // 200px-wide view at density 2 puts it at (180, 20); RADIUS is used as raw pixels.
            float cx = getWidth() - Utils.dip2px(getContext(), PADDING_RIGHT);
            float cy = Utils.dip2px(getContext(), PADDING_TOP);
            canvas.drawCircle(cx, cy, RADIUS, paint);

        }
    }
}

/*
 * Network image view whose height is set from its laid-out width times whRate, capped at the
 * width, with a 24dp top margin; a whRate of zero or less, the default -1, leaves layout alone.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.talderex.volley.OkNetworkImageView;
import com.galdavio.ing.utils.Utils;

public class RateImageView extends OkNetworkImageView {

    double whRate = -1;

    public RateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWhRate(double whRate) {
        this.whRate = whRate;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (whRate > 0) {
            int width = right - left;
            // For width 400, a rate of 0.75 gives 300, while 1.5 gives 600 and is capped to 400.
            int height = (int) (width * whRate);
            if (height > width) {
                height = width;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.setMargins(0, Utils.dip2px(getContext(), 24), 0, 0);
            setLayoutParams(params);
        }
    }
}

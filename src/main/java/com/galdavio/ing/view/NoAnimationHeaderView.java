/*
 * Relative layout whose getAnimation always returns null, so anything asking the view for its
 * current animation finds none, even while one is set.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class NoAnimationHeaderView extends RelativeLayout{

    public NoAnimationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Animation getAnimation() {
        return null;
    }
}

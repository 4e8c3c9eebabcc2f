/*
 * Reuses the width spec for the height so the image comes out square.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;

import com.talderex.ui.view.checkable.CheckableImageView;

/**
 * A checkable image as tall as it is wide, for the image chooser's grid.
 */
public class SquaredCheckableImage extends CheckableImageView {

    public SquaredCheckableImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an exact width, as in a grid column, both sides get the same exact size.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

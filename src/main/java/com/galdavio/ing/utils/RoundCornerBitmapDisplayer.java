/*
 * Displays loaded bitmaps with corners rounded by the radius given at construction. The bitmap's
 * own width and height are passed as the target size.
 */
package com.galdavio.ing.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talderex.volley.BitmapDisplayer;

public class RoundCornerBitmapDisplayer implements BitmapDisplayer {
    int mRadius;

    public RoundCornerBitmapDisplayer(int radius) {
        mRadius = radius;
    }

    @Override
    public void display(Bitmap bitmap, ImageView imageView) {
        imageView.setImageBitmap(BitmapUtils.createRoundedCornerBitmap(bitmap, mRadius, bitmap.getWidth(), bitmap.getHeight()));
    }
}

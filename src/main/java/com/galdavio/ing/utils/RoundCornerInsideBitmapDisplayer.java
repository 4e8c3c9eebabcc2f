/*
 * Displays loaded bitmaps rounded by the constructor's radius, on a square target whose side is
 * the bitmap's shorter dimension.
 */
package com.galdavio.ing.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talderex.volley.BitmapDisplayer;

public class RoundCornerInsideBitmapDisplayer implements BitmapDisplayer {
    int mRadius;

    public RoundCornerInsideBitmapDisplayer(int radius) {
        mRadius = radius;
    }

    @Override
    public void display(Bitmap bitmap, ImageView imageView) {
        // A 200×120 bitmap gives length 120, so the helper is asked for a 120×120 result.
        int length = Math.min(bitmap.getWidth(), bitmap.getHeight());
        imageView.setImageBitmap(BitmapUtils.createRoundedCornerBitmap(bitmap, mRadius, length, length));
    }
}

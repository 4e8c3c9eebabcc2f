/*
 * An image-loader display step that shows each loaded bitmap through the one-argument form of
 * BitmapUtils.createRoundedCornerBitmap.
 */
package com.galdavio.ing.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talderex.volley.BitmapDisplayer;

public class RoundBitmapDisplayer implements BitmapDisplayer {
    @Override
    public void display(Bitmap bitmap, ImageView imageView) {
        imageView.setImageBitmap(BitmapUtils.createRoundedCornerBitmap(bitmap)); // 加载圆角图片
    }
}

/*
 * Lets a caller choose how a loaded bitmap reaches an ImageView, in place of plain setImageBitmap.
 */
package com.talderex.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Puts a loaded bitmap into its view, e.g. with rounded corners.
 */
public interface BitmapDisplayer {

    void display(Bitmap bitmap, ImageView imageView);
}

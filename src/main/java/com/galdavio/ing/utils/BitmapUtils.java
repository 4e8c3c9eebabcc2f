/*
 * Loads, crops and compresses pictures from content URIs. getImage and compressImage both decode
 * twice through decode: a bounds-only pass fills outWidth/outHeight, sampleSize picks a
 * power-of-two subsampling from them, and a second pass decodes with it. compressImage then scales
 * the bitmap down to its cap and writes a JPEG to the cache file getTempImageFile names.
 * createRoundedCornerBitmap masks a center crop with a rounded rectangle.
 */
package com.galdavio.ing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import natalya.log.NLog;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();

    /** Longest side of an uploaded picture, on Wi-Fi (in memory) and otherwise. */
    private static final int UPLOAD_SIZE_LARGE = 1280;
    private static final int UPLOAD_SIZE_SMALL = 800;

    /** Side of a compose thumbnail, in dp. */
    private static final int THUMB_SIZE_DP = 80;

    /**
     * The default rounding: the bitmap cut to a circle on its shorter side.
     */
    public static Bitmap createRoundedCornerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int length = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // A radius of half the side on a square output rounds it into a full circle, e.g. 300x200
        // gives a 200x200 output with radius 100, taken from the middle 200 columns.
        return createRoundedCornerBitmap(bitmap, length / 2, length, length);
    }

    /**
     * A width x height copy of the bitmap, center-cropped to fill it, with corners rounded by
     * radius pixels.
     */
    public static Bitmap createRoundedCornerBitmap(Bitmap bitmap, int radius, int width, int height) {
        // On bad input the same bitmap object comes back, not a new one.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF dst = new RectF(0, 0, width, height);
        // The rounded rectangle is drawn first as an opaque mask; SRC_IN then keeps bitmap pixels
        // only where that mask is, so the corners stay transparent. Swapping the two draws would
        // lose the rounding.
        canvas.drawRoundRect(dst, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, centerCrop(bitmap.getWidth(), bitmap.getHeight(), width, height), dst, paint);
        return output;
    }

    /** The part of a w x h source that has the target's aspect ratio, centred. */
    private static Rect centerCrop(int w, int h, int targetW, int targetH) {
        // Compares aspect ratios by cross-multiplying in long so large sides can't overflow int;
        // true means the source is wider than the target, so width is cut. E.g. 400x200 into
        // 100x100: cropW=200, rect (100,0,300,200).
        if ((long) w * targetH > (long) h * targetW) {
            int cropW = (int) ((long) h * targetW / targetH);
            return new Rect((w - cropW) / 2, 0, (w + cropW) / 2, h);
        }
        int cropH = (int) ((long) w * targetH / targetW);
        return new Rect(0, (h - cropH) / 2, w, (h + cropH) / 2);
    }

    /**
     * Decodes the picture at uri, subsampled by powers of two while both sides stay at least
     * size pixels. Null when it can't be read.
     */
    public static Bitmap getImage(Context context, Uri uri, int size) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass returns no bitmap and only fills outWidth/outHeight.
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, size);
            options.inJustDecodeBounds = false;
            return decode(context, uri, options);
        } catch (Exception e) {
            NLog.e(TAG, e);
            return null;
        }
    }

    public static Bitmap getThumb(Context context, Uri uri) {
        // Only power-of-two subsampling is applied, so the decoded thumb is usually larger than
        // this target size rather than scaled to it exactly.
        return getImage(context, uri, Utils.dip2px(context, THUMB_SIZE_DP));
    }

    /**
     * The file compressImage writes for this uri; the same uri always gives the same file.
     */
    public static File getTempImageFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // The hash of the uri string makes repeated compressions of one uri overwrite one file in
        // the cache folder.
        return new File(context.getCacheDir(), "upload_" + Integer.toHexString(uri.toString().hashCode()) + ".jpg");
    }

    /**
     * Writes the picture at uri as a JPEG for upload to getTempImageFile(context, uri) and returns
     * that file. inMemory (chosen on fast networks) keeps a larger picture and compresses it in
     * memory before writing; otherwise a smaller one is streamed straight to the file.
     */
    public static File compressImage(Context context, Uri uri, boolean inMemory) throws IOException {
        int maxSide = inMemory ? UPLOAD_SIZE_LARGE : UPLOAD_SIZE_SMALL;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);
        // Non-positive bounds mean the stream could not be read as a picture, so the second decode
        // is skipped.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new FileNotFoundException("not a picture: " + uri);
        }
        // sampleSize keeps both sides at least maxSide, so the scaling below finishes the job.
        // E.g. 4000x3000 with maxSide 800: sample 2 gives 2000x1500 (4 would give 750 on the
        // height), then scaling gives 800x600.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSide);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            throw new IOException("can't decode " + uri);
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest > maxSide) {
            // Integer math scales both sides by maxSide/longest, so the longest side becomes
            // exactly maxSide and the ratio is kept up to rounding down.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / longest,
                    bitmap.getHeight() * maxSide / longest, true);
            // The larger bitmap is freed at once so two full-size bitmaps don't stay in memory
            // during compression.
            bitmap.recycle();
            bitmap = scaled;
        }
        File file = getTempImageFile(context, uri);
        OutputStream out = new FileOutputStream(file);
        try {
            // Quality 85 for the larger in-memory path, 75 when streaming straight to the file.
            if (inMemory) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
                bytes.writeTo(out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            }
        } finally {
            // Runs even when compress throws; the bitmap is recycled either way and unusable after
            // this method.
            out.close();
            bitmap.recycle();
        }
        return file;
    }

    /** The largest power of two that keeps both sides at least size. */
    private static int sampleSize(int width, int height, int size) {
        int sample = 1;
        // A non-positive size means no subsampling.
        if (size <= 0) {
            return sample;
        }
        // Doubles while the next halving still leaves both sides >= size. E.g. 1000x600, size 200:
        // sample 2 gives 500x300; 4 would give 250x150, so 2 is returned.
        while (width / (sample * 2) >= size && height / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // Each call opens and closes its own stream, which is what lets callers decode the same
        // uri twice.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}

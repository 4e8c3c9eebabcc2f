/*
 * Keeps a pool of Paint objects for reuse by drawing code. obtainPaint pops a cached paint or
 * builds a new left-aligned, anti-aliased one with subpixel text and hinting. recyclePaint resets
 * a paint to those same defaults and pushes it back. A paint must not be used after recycling,
 * since the next caller receives that same object.
 */
package com.galdavio.ing.utils;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PaintFlagsDrawFilter;

import java.util.Stack;

/**
 * Paint辅助类
 *
 */
public class PaintUtils {
    private static Stack<Paint> sPaintCache;

    /**
     * Meant for Canvas draw filtering: adds bitmap filtering, anti-aliasing and dithering, and
     * clears no flags.
     */
    public static final PaintFlagsDrawFilter sDrawFilter = new PaintFlagsDrawFilter(0,
            Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    static {
        sPaintCache = new Stack<Paint>();
    }

    public static Paint obtainPaint() {
        Paint paint;
        try {
            // Popping an empty Stack throws EmptyStackException, which leads into building a fresh
            // paint.
            paint = sPaintCache.pop();
        } catch (Exception e) {
            paint = new Paint();
            paint.setTextAlign(Align.LEFT);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            setHinting(paint);
        }
        return paint;
    }

    public static Paint obtainPaint(float textSize) {
        Paint p = obtainPaint();
        p.setTextSize(textSize);
        return p;
    }

    public static void recyclePaint(Paint paint) {
        try {
            // reset clears every setting, so the defaults of a new paint are applied again.
            paint.reset();
            paint.setTextAlign(Align.LEFT);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            paint.setShader(null);
            setHinting(paint);
            sPaintCache.push(paint);
        } catch (Exception e) {
        }
    }

    @SuppressLint("NewApi")
    public static void setHinting(Paint paint) {
        try {
            // setHinting is absent on older platform versions, where the resulting
            // NoSuchMethodError is ignored.
            paint.setHinting(Paint.HINTING_ON);
        } catch (NoSuchMethodError e) {
        }
    }

}

/*
 * List view that lets the user drag up to 300 pixels past either end and reports reaching that
 * limit to an OverScrollListener, as header at the top and footer at the bottom. A gesture
 * listener fed from onTouchEvent keeps consumeTouchEvent current, and onInterceptTouchEvent reads
 * it so the list steals touches from its children only while it can scroll both ways.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

import com.galdavio.ing.ThingsApp;

@SuppressWarnings("unused")
public class OverScrollListView extends ListView {

    OverScrollListener mOverScrollListener;

    private static final int MAX_SCROLL = 300;

    /**
     * Starts true and is rewritten on each scroll gesture; only onInterceptTouchEvent reads it.
     */
    boolean consumeTouchEvent = true;

    GestureDetector gestureDetector = new GestureDetector(ThingsApp.getApp(), new ScrollGestureListener());

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnOverScrollListener(OverScrollListener listener) {
        mOverScrollListener = listener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // clampedY means the overscroll hit the limit set in overScrollBy; a negative offset is
        // above the top and a positive one below the bottom, where the footer fires only past 250,
        // e.g. at 300 but not at 200.
        if (clampedY && mOverScrollListener != null) {
            if (scrollY < 0) {
                mOverScrollListener.onOverScrollHeader();
            } else {
                if (scrollY > 250) {
                    mOverScrollListener.onOverScrollFooter();
                }
            }
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY,
                                   int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {

        // Ignores the caller's vertical overscroll limit and always uses MAX_SCROLL.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, MAX_SCROLL, isTouchEvent);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev) && consumeTouchEvent;
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        boolean scrollDown = true;
        boolean scrollUp = true;

        float lastY;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean newScrollDown = canScrollVertically(1);
            boolean newScrollUp = canScrollVertically(-1);

            // True only in the middle of the list; at the top or bottom, or when the content fits,
            // the list stops intercepting touches.
            if (newScrollDown && newScrollUp) {
                consumeTouchEvent = true;
            } else {
                consumeTouchEvent = false;
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public static interface OverScrollListener {

        public void onOverScrollFooter();

        public void onOverScrollHeader();
    }
}

/*
 * Linear layout that feeds every touch event it sees, both while intercepting and while handling,
 * to a gesture detector built on the application context. Interception decisions stay with the
 * base class; in onTouchEvent the event counts as handled when either the base class or the
 * detector reports it.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.galdavio.ing.ThingsApp;

public class OverScrollLayout extends LinearLayout {

    GestureDetector gestureDetector = new GestureDetector(ThingsApp.getApp(), new ScrollGestureListener());

    public OverScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || handled;
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        boolean scrollDown = true;
        boolean scrollUp = true;

        float lastY;

        /**
         * Returns the default onScroll result, false, so scroll gestures never mark the event
         * handled through this listener.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean newScrollDown = canScrollVertically(1);

            if (scrollDown != newScrollDown && scrollDown) {
                lastY = distanceY;
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }
}

/*
 * Passes every size change of the ScrollView to one listener, after ScrollView has handled it.
 */
package com.galdavio.ing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its size changes, as when the soft keyboard opens or closes.
 */
public class SizeChangeView extends ScrollView {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * Holds one listener at a time; a new one replaces it, and null stops the reports.
     */
    OnSizeChangedListener mListener;

    public SizeChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The listener runs after ScrollView's own handling of the new size. On the first layout
        // oldw and oldh are 0.
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null) {
            mListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}

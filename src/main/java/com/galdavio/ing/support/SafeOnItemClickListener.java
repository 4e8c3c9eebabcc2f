/*
 * Debounces list item clicks by uptime. A click is forwarded only when at least MIN_INTERVAL ms
 * have passed since the last forwarded click; dropped clicks don't move the timer.
 */
package com.galdavio.ing.support;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Passes item clicks on to the wrapped listener, dropping any click that comes within
 * MIN_INTERVAL ms of the last one passed, so a double tap doesn't act twice.
 */
public class SafeOnItemClickListener implements AdapterView.OnItemClickListener {
    private static final long MIN_INTERVAL = 500;

    private final AdapterView.OnItemClickListener mListener;
    /**
     * Starting at -MIN_INTERVAL lets the first click through even just after boot, e.g. now=200:
     * 200-(-500)=700 >= 500.
     */
    private long mLastClick = -MIN_INTERVAL;

    public SafeOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.uptimeMillis();
        if (now - mLastClick >= MIN_INTERVAL) {
            mLastClick = now;
            mListener.onItemClick(parent, view, position, id);
        }
    }
}

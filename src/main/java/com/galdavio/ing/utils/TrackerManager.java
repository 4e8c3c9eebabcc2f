package com.galdavio.ing.utils;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/**
 * <p/>
 * Simplifies access to a {@link com.google.analytics.tracking.android.Tracker}.
 * This class provides access to a single tracker instance via  {@link #getInstance()}.
 * It is the caller's responsibility to call {@link #init(android.content.Context)} at least once
 * before retrieving the tracker.
 * <p/>
 */
public class TrackerManager {

    /**
     * The singleton instance of this class.
     */
    private static TrackerManager INSTANCE;

    /**
     * Ensures that {@link #init(android.content.Context)} is called before retrieving a
     * {@link com.google.analytics.tracking.android.Tracker} via {@link #getTracker()}.
     */
    private boolean hasInited = false;

    /**
     * Google analytics {@link com.google.analytics.tracking.android.Tracker}
     */
    private Tracker mTracker;

    /**
     * Returns the singleton instance of this class.
     *
     * @return A singleton instance of this class.
     */
    public static TrackerManager getInstance() {
        // Created on first use and kept in the static field, which is never cleared.
        if (INSTANCE == null) {
            INSTANCE = new TrackerManager();
        }
        return INSTANCE;
    }

    /**
     * Initializes the {@link com.google.analytics.tracking.android.Tracker} to be used for sending event and traffic data to
     * Google Analytics.
     *
     * @param context The context to use for creating the tracker.
     */
    public void init(Context context) {
        // Calling either init again replaces the tracker, and the last call wins.
        mTracker = EasyTracker.getInstance(context);
        hasInited = true;
    }

    /**
     * Sets the {@link com.google.analytics.tracking.android.Tracker} to be used for sending event and traffic data to
     * Google Analytics.
     *
     * @param tracker The tracker to use.
     */
    public void init(Tracker tracker) {
        mTracker = tracker;
        // hasInited is set even when tracker is null, so getTracker can then return null without
        // throwing.
        hasInited = true;
    }

    /**
     * Provides quick validation that {@link #init(android.content.Context)} has been called
     * before accessing the tracker.
     *
     * @return true if the tracker has been initialized.
     */
    private boolean checkInited() {
        if (!hasInited) {
            // An unchecked NullPointerException signals a missing init. When this method returns
            // normally, it always returns true.
            throw new NullPointerException("please call init() first");
        }
        return true;
    }

    /**
     * Returns the {@link com.google.analytics.tracking.android.Tracker} to be used for sending event and traffic data to
     * Google Analytics. It is the caller's responsibility to call
     * {@link #init(android.content.Context)} at least once before calling this
     * method.
     *
     * @return A tracker configured in the {@link #init(android.content.Context)} method.
     */
    public Tracker getTracker() {
        checkInited();
        return mTracker;
    }

}

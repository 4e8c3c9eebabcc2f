// Stand-in for Google Analytics v3's Tracker (not served).
package com.google.analytics.tracking.android;

public interface Tracker {
}

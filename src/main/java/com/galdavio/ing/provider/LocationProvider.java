/*
 * Runs one-shot location fixes on a dedicated looper thread and hands the result to every callback
 * that asked while a fix was pending. getLocation starts a LocationThread only when none is
 * locating; later callers join its callback list instead. The thread registers itself as an AMap
 * listener and starts a timer on the shared handler, which reports onCurrentInvalid if no fix
 * arrives within GPS_TIMEOUT. The first non-null fix cancels that timer, unregisters the listener
 * and delivers the location. The constructor must run before getLocation, because it sets the
 * static manager that the provider checks and the thread both read.
 */
package com.galdavio.ing.provider;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.talderex.amonsul.MobileStat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationProvider {

	/**
	 * Minimum interval passed to requestLocationUpdates; the distance argument there is 0, so only
	 * time throttles updates.
	 */
	private static final long MIN_TIME = 1000;  // 1s
	private static final long GPS_TIMEOUT = 10*1000;  // 10s

	private static LocationManagerProxy mLocationManager;
	private static LocationThread mLocationThread = null;
	/**
	 * Created at class initialization, so it binds to the looper of the thread that first loads
	 * this class; the timeout runnable runs on that thread, not on the location thread.
	 */
	private static Handler mTimeoutHandler = new Handler();
	/**
	 * Set true only once a thread's run has begun, and cleared by every removeListeners call.
	 */
	private static boolean isLocating = false;

	/**
	 * Resets the shared static state each time an instance is built; a running thread is not
	 * stopped here, only dropped from mLocationThread.
	 */
	public LocationProvider(Context context) {
		mLocationThread = null;
		isLocating = false;
		mLocationManager = LocationManagerProxy.getInstance(context);
	}

	/**
	 * Returns false and calls onCurrentInvalid at once when the needed providers are off: with
	 * isOnlyUseGps only "gps" counts, otherwise "gps" or "network" is enough. Returns true when a
	 * fix is started or the callback joins a running one; a null callback is accepted but never
	 * registered.
	 */
	public synchronized static boolean getLocation(LocationCallback callback, boolean isOnlyUseGps) {
		if (isLocating) {
			mLocationThread.addLocationCallback(callback);
		} else {
			if (isOnlyUseGps) {
				if (!isGPSEnabled()) {
					if (callback != null) {
						callback.onCurrentInvalid();
					}
					return false;
				}
			} else {
				if (!isGPSEnabled() && !isAGPSEnabled()) {
					if (callback != null) {
						callback.onCurrentInvalid();
					}
					return false;
				}
			}

			mLocationThread = new LocationThread(GPS_TIMEOUT);
			mLocationThread.addLocationCallback(callback);
			mLocationThread.start();
		}

		return true;
	}

	/**
	 * Cancels the pending timeout and unregisters, dropping queued callbacks without notifying
	 * them.
	 */
	public synchronized static void destroy() {

		if (mLocationThread != null) {
			mLocationThread.destroy();
			mLocationThread = null;
		}
	}

	public static boolean isGPSEnabled() {
		return mLocationManager != null && mLocationManager.isProviderEnabled("gps");
	}

	public static boolean isAGPSEnabled() {
		return mLocationManager != null && mLocationManager.isProviderEnabled("network");
	}

	private static class LocationThread extends Thread implements AMapLocationListener {

		/**
		 * CopyOnWriteArrayList lets getLocation add callbacks from another thread while a loop
		 * over them runs on the location or handler thread.
		 */
		private List<LocationCallback> locationCallbacks = new CopyOnWriteArrayList<LocationCallback>();
		private long timeout;
		private Looper looper;

		public LocationThread(long timeout) {
			this.timeout = timeout;
		}

		public void addLocationCallback(LocationCallback callback) {
			if (callback != null) {
				locationCallbacks.add(callback);
			}
		}

		@Override
		public void run() {

			if (mLocationManager == null) {
				return;
			}

			// Unregisters this listener before registering it again; looper is still null here, so
			// nothing is quit yet.
			removeListeners();
			// The thread gets its own message loop before the request; Looper.loop below blocks
			// until removeListeners quits it.
			Looper.prepare();
			looper = Looper.myLooper();
			isLocating = true;
			try {
				mLocationManager.requestLocationUpdates("lbs", MIN_TIME, 0, this);
				mLocationManager.setGpsEnable(false);
			} catch (Throwable e) {
				removeListeners();
				if (locationCallbacks != null) {
					for (LocationCallback callback : locationCallbacks) {
						callback.onCurrentInvalid();
					}
				}

				return;
			}

			startTimer();
			Looper.loop();
		}

		/**
		 * Used on every exit path: clearing isLocating lets the next getLocation start a fresh
		 * thread, and quitting the looper makes run return from Looper.loop.
		 */
		private void removeListeners() {
			if (mLocationManager != null) {
				isLocating = false;
				try {
					mLocationManager.removeUpdates(this);
				} catch (Throwable e) {}
			}
			// Done locating: the thread's loop ends.
			if (looper != null) {
				looper.quit();
			}
		}

		private void startTimer() {
			mTimeoutHandler.postDelayed(timeoutRunnable, timeout);
		}

		private Runnable timeoutRunnable = new Runnable() {

			@Override
			public void run() {

				removeListeners();
				for (LocationCallback callback : locationCallbacks) {
					if (callback != null) {
						callback.onCurrentInvalid();
					}
				}
			}
		};

		public void destroy() {
			mTimeoutHandler.removeCallbacks(timeoutRunnable);
			removeListeners();
			locationCallbacks.clear();
			locationCallbacks = null;
			if (looper != null) {
				looper.quit();
				looper = null;
			}
		}

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {

			if (amapLocation != null) {
				// Cancelling the timer first keeps a late timeout from reporting invalid after a
				// fix was delivered.
				mTimeoutHandler.removeCallbacks(timeoutRunnable);

				removeListeners();
				MobileStat.onBindLocation(amapLocation.getLatitude(), amapLocation.getLongitude());
				for (LocationCallback callback : locationCallbacks) {
					if (callback != null) {
						callback.onReceiveLocation(amapLocation);
					}
				}
			}
		}

		/**
		 * Plain Location updates are ignored; only an AMapLocation result completes a request.
		 */
		@Override public void onLocationChanged(Location location) {}
		@Override public void onProviderDisabled(String provider) {}
		@Override public void onProviderEnabled(String provider) {}
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
	}

	public interface LocationCallback {
		public void onReceiveLocation(Location location);
		public void onCurrentInvalid();
	}

}

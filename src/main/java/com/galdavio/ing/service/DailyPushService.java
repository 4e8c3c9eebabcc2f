/*
 * Schedules an alarm for the next daily-push window and, on a query request, fetches a pending
 * push message and forwards it to PushHandlerService. Both actions reschedule the next RTC_WAKEUP
 * alarm, so each alarm that fires sets up the one after it. A partial wake lock covers the network
 * call; it is acquired with a timeout and released by whichever Volley listener fires.
 */
package com.galdavio.ing.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.amonsul.MobileStat;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.receiver.DailyPushAlarmReceiver;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.StringUtils;

import java.util.Calendar;

import natalya.log.NLog;

public class DailyPushService extends IntentService {

	private static final String TAG = DailyPushService.class.getSimpleName();

	/**
	 * Built lazily by getWakeLock and shared by both actions; mLock serializes acquire and
	 * release, which happen on the service thread and in Volley listeners.
	 */
	PowerManager.WakeLock mWakeLock;
	Object mLock = new Object();

	public DailyPushService() {
		super("Daily Push Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();

		if ("com.talderex.things.action.DAILY_PUSH_QUERY".equals(action)) {
			queryDailyPush();
		} else if ("com.talderex.things.action.DAILY_PUSH_ALARM".equals(action)) {
			// The 2 s timeout bounds the lock even if release is never reached.
			acquireWakeLock(2*1000);
			scheduleNextAlarm();
			releaseWakeLock();
		}
	}

	private void queryDailyPush() {

		// If neither listener runs, the 5 s timeout still ends the lock.
		acquireWakeLock(5*1000);
		scheduleNextAlarm();
		MobileStat.onEvent(getBaseContext(), "query_message");
		if (MiscUtils.isXiaomiDevice()) {
			MobileStat.onEvent(getBaseContext(), "query_message xiaomi");
		}
		NLog.d(TAG, "Start query daily push >>");
		OkRequest<String> rawRequest = RequestUtils.getPushMessageRequest(new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// A body that is the literal text "null" counts as no message.
				if (StringUtils.isNotEmpty(response)
						&& (!"null".equals(response))) {
					NLog.d(TAG, "<< Query daily push message: " + response);
					Intent it = new Intent(ThingsApp.getApp(), PushHandlerService.class);
					it.putExtra("extra_push_message", response);
					ThingsApp.getApp().startService(it);
				} else {
					NLog.d(TAG, "<< Query daily push message is null");
				}

				releaseWakeLock();
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				NLog.d(TAG, "<< Query daily push message error");

				releaseWakeLock();
			}

		});
		OkVolley.getInstance().getRequestQueue().add(rawRequest);
	}

	private void scheduleNextAlarm() {

		Calendar nextCalendar = getNextTime();
		NLog.d(TAG, "Schedule next daily push alarm to " + nextCalendar.toString());

		Intent intent = new Intent(this, DailyPushAlarmReceiver.class);
		intent.setAction("com.talderex.things.action.DAILY_PUSH");
		// The same request code and FLAG_UPDATE_CURRENT give the same PendingIntent each time, so
		// every scheduling replaces the previous alarm instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, nextCalendar.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Picks the next of two windows, 08:20 or 21:50, then adds 0–9 minutes and 0–59 seconds.
	 * Examples: at 14:05 it gives today 21:50 plus the offset; at 21:55 the date moves on one day
	 * and the hour becomes 08:20, giving tomorrow morning; at 03:00 it gives today 08:20.
	 */
	private Calendar getNextTime() {
		Calendar nextCalendar = Calendar.getInstance();
		nextCalendar.setTimeInMillis(System.currentTimeMillis());

		int hour = nextCalendar.get(Calendar.HOUR_OF_DAY);
		int min = nextCalendar.get(Calendar.MINUTE);
		// Set next minutes with random value of [0 10) minutes
		int randomMin = (int) (10 * Math.random());
		int randomSec = (int) (60 * Math.random());
		// From 21:50 onward the next window is tomorrow morning, so only the date moves here and
		// the block below sets 08:20.
		if ((hour >= 22) || ((hour == 21) && (min >= 50))) {
			nextCalendar.add(Calendar.DATE, 1);
		}

		if ((hour >= 9 && hour < 21)
				|| ((hour == 8) && (min >= 20))
				|| ((hour == 21) && (min < 50))) {
			nextCalendar.set(Calendar.HOUR_OF_DAY, 21);
			nextCalendar.set(Calendar.MINUTE, 50);
		} else {
			nextCalendar.set(Calendar.HOUR_OF_DAY, 8);
			nextCalendar.set(Calendar.MINUTE, 20);
		}
		nextCalendar.set(Calendar.SECOND, 0);

		nextCalendar.add(Calendar.MINUTE, randomMin);
		nextCalendar.add(Calendar.SECOND, randomSec);

		return nextCalendar;
	}

	private void acquireWakeLock(long timeout) {
		synchronized (mLock) {
			// A lock that is already held is not acquired again, so its existing timeout stays.
			if (!getWakeLock().isHeld()) {
				getWakeLock().acquire(timeout);
			}
		}
	}

	private void releaseWakeLock() {
		synchronized (mLock) {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private PowerManager.WakeLock getWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ArteryService");
			// Below Honeycomb the lock is not reference-counted, so a single release frees it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				mWakeLock.setReferenceCounted(false);
			}
		}
		return mWakeLock;
	}

}

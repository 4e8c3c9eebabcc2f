/*
 * Turns the daily-push alarm broadcast into a DAILY_PUSH_QUERY start of DailyPushService, which
 * fetches the message and schedules the next alarm.
 */
package com.galdavio.ing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galdavio.ing.service.DailyPushService;

import natalya.log.NLog;

public class DailyPushAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = DailyPushAlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if ("com.talderex.things.action.DAILY_PUSH".equals(intent.getAction())) {
			NLog.d(TAG, "Daily Push Alarm wakeup");
			// Start daily push service
			Intent it = new Intent(context, DailyPushService.class);
			it.setAction("com.talderex.things.action.DAILY_PUSH_QUERY");
			context.startService(it);
		}
	}

}

/*
 * Drives DailyPushService and the alarm it keeps scheduled. The first test follows a push from
 * WelcomeActivity's start, through the alarm and DailyPushAlarmReceiver, to PushHandlerService and
 * the notification it posts. The second test moves the clock and checks where the next trigger
 * falls. run() links the steps: it builds the service from the latest start, calls onHandleIntent
 * on the test thread and returns the alarm that was set. Each call to run() therefore needs a
 * startService before it.
 */
package com.galdavio.ing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.WelcomeActivity;
import com.galdavio.ing.receiver.DailyPushAlarmReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DailyPushServiceTest {

    @Rule public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAlarmFetchesTheDayPushAndHandsItOn() throws Exception {
        // The server gets one daily push, and its title must show on the notification at the end.
        server.call("POST", "daily_pushs", null, "title", "Good morning", "content", "new things");

        // Setting up WelcomeActivity starts DailyPushService, and the run() below consumes that
        // start.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = run();
        // Firing the first alarm and idling leads to DailyPushService being started again; the
        // second run() handles that start.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        alarm = run();
        // The alarm set on that second run targets DailyPushAlarmReceiver.
        assertEquals(DailyPushAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        final NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // peekNextStartedService leaves the intent in place, so getNextStartedService can still
        // take it on the next line.
        ServerRule.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent handOn = shadowOf(app).getNextStartedService();
        assertEquals(PushHandlerService.class.getName(), handOn.getComponent().getClassName());
        // create() only calls onCreate, so onHandleIntent is called directly to do the work.
        Robolectric.buildService(PushHandlerService.class, handOn).create().get().onHandleIntent(handOn);
        ServerRule.idleUntil(() -> shadowOf(notifications).size() == 1);
        assertEquals("Good morning", shadowOf(shadowOf(notifications).getAllNotifications().get(0))
                .getContentTitle());
    }

    /** The service's own calls to System.currentTimeMillis then read the clock the test sets. */
    @Test
    @Config(instrumentedPackages = "com.galdavio.ing.service")
    public void theNextAlarmIsAt820Or2150PlusUnderTenMinutes() throws Exception {
        // At 07:00 the next alarm falls the same day, between 08:20 and 08:30.
        assertNextAlarm(7, 0, 0, 0, 8, 20);
        // At exactly 08:20 the next slot is 21:50 on the same day.
        assertNextAlarm(8, 20, 0, 0, 21, 50);
        // Seconds the clock shows must not add to the random part: some of these would pass 22:00.
        for (int i = 0; i < 30; i++) {
            assertNextAlarm(21, 49, 59, 0, 21, 50);
        }
        // At 21:50 itself the next slot is 08:20 on the following day, so days is 1.
        assertNextAlarm(21, 50, 0, 1, 8, 20);
    }

    /** At hh:mm:ss (moving the clock forward), the alarm schedules the next one days later at hour:minute. */
    private void assertNextAlarm(int hh, int mm, int ss, int days, int hour, int minute) throws Exception {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(ShadowSystem.currentTimeMillis());
        at.set(Calendar.HOUR_OF_DAY, hh);
        at.set(Calendar.MINUTE, mm);
        at.set(Calendar.SECOND, ss);
        // The clock only moves forward. If hh:mm:ss today is not later than now, the target moves
        // to tomorrow. For example, at 09:00 a request for 08:20 sets 08:20 tomorrow.
        if (at.getTimeInMillis() <= ShadowSystem.currentTimeMillis()) {
            at.add(Calendar.DATE, 1);
        }
        SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
        // Starts the service with the alarm action, as a fired alarm would.
        app.startService(new Intent(app, DailyPushService.class).setAction("com.talderex.things.action.DAILY_PUSH_ALARM"));

        long trigger = run().triggerAtTime;
        // The expected window is built from the same calendar, so it follows any day roll-over
        // made above.
        at.add(Calendar.DATE, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        // Seconds and milliseconds are zeroed so the window starts exactly at hour:minute.
        at.set(Calendar.MILLISECOND, 0);
        // The window is 600000 ms wide. For 21:50 the trigger must fall in [21:50:00.000,
        // 22:00:00.000).
        assertTrue(trigger + " not in ten minutes from " + at.getTime(), trigger >= at.getTimeInMillis()
                && trigger < at.getTimeInMillis() + 10 * 60 * 1000);
    }

    /** Runs the service started last and gives the alarm it scheduled. */
    private ShadowAlarmManager.ScheduledAlarm run() {
        // getNextStartedService takes the intent off the list, so one start is never run twice.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DailyPushService.class.getName(), started.getComponent().getClassName());
        DailyPushService created = Robolectric.buildService(DailyPushService.class, started).create().get();
        created.onHandleIntent(started);
        return shadowOf((AlarmManager) created.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }
}

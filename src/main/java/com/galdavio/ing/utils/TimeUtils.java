/*
 * Formats millisecond timestamps for display as a full date, as "just now" or as a relative
 * phrase, and shifts a timestamp by the local zone offset.
 */
package com.galdavio.ing.utils;

import android.text.format.DateUtils;

import com.galdavio.ing.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    public static final long ONE_MINUTE = 1000 * 60;

    static SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy年M月d日");

    public static String getDateString(long time) {
        return DEFAULT_FORMAT.format(new Date(time));
    }

    public static String getString(long time) {
        // The difference is now minus time. A time more than 20 minutes in the future shows the
        // full date. Anything from there up to one minute in the past shows just_now. Older times
        // get a relative phrase at minute resolution.
        if (System.currentTimeMillis() - time < -20 * ONE_MINUTE) {
            return DEFAULT_FORMAT.format(new Date(time));
        } else if (System.currentTimeMillis() - time < ONE_MINUTE) {
            return Res.getString(R.string.just_now);
        } else {
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), ONE_MINUTE).toString();
        }
    }

    public static long getUtcTimeInMillis(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // Adds the zone offset at that instant, so in a UTC+8 zone an input of 0 returns
        // 28,800,000.
        int offset = cal.getTimeZone().getOffset(cal.getTimeInMillis());
        return cal.getTimeInMillis() + offset;
    }
}

/*
 * Thin wrappers over android.util.Log: String.valueOf turns a null message into the text null, and
 * a throwable is logged with its stack trace.
 */
package natalya.log;

import android.util.Log;

public class NLog {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}

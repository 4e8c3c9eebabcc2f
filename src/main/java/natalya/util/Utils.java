/*
 * Gives each install one random UUID, created on first use and read from private preferences after
 * that.
 */
package natalya.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Utils {

    private static final String PREFS = "natalya_util";
    private static final String KEY_UUID = "uuid";

    /**
     * The device id of this install: made once, then kept in the app's preferences.
     */
    public static synchronized String generateUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // The method lock stops two threads from both finding no id and storing different
            // ones. apply() updates the in-memory preferences at once, so the next read already
            // sees the id.
            prefs.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}

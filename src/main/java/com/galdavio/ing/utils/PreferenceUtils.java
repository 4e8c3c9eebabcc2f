/*
 * Persists small app settings and cached values in one private SharedPreferences file named
 * "default", which is opened from the ThingsApp application object on every call. Each setter
 * writes one key with commit(), which saves synchronously; its success result is dropped. Each
 * getter reads the same key with a fixed default. Per-user keys append the numeric user id to a
 * prefix, so different users never share an entry. The active-things cache is stored as a raw
 * string and turned back into Thing objects by parseThingList when it is loaded.
 */
package com.galdavio.ing.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.model.Thing;

import java.util.ArrayList;
import java.util.List;

import natalya.log.NLog;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferenceUtils {

    private static final String TAG = PreferenceUtils.class.getSimpleName();

    /**
     * Fetched again on each call rather than held in a field. MODE_PRIVATE keeps the file readable
     * only by this app.
     */
    public static SharedPreferences getDefaultPref() {
        return ThingsApp.getApp().getSharedPreferences("default",
                Context.MODE_PRIVATE);
    }

    public static void setGuideShown() {
        getDefaultPref().edit().putBoolean("pref_guide_shown", true).commit();
    }

    public static boolean getGuideShown() {
        return getDefaultPref().getBoolean("pref_guide_shown", false);
    }

    /**
     * The key is the prefix with the id appended, so user 42 uses "pref_user_confirm42".
     * getUserConfirm must build the key the same way.
     */
    public static void setUserConfirm(long userId) {
        getDefaultPref().edit()
                .putBoolean("pref_user_confirm" + userId, true).commit();
    }

    public static boolean getUserConfirm(long userId) {
        return getDefaultPref().getBoolean("pref_user_confirm" + userId, false);
    }

    public static void setPushNotification(boolean value) {
        getDefaultPref().edit()
                .putBoolean("pref_push_notification", value).commit();
    }

    public static boolean getPushNotification() {
        // Defaults to true, so push notifications count as enabled until they are explicitly
        // turned off.
        return getDefaultPref().getBoolean("pref_push_notification", true);
    }

    public static void setLastUser(long id) {
        getDefaultPref().edit()
                .putLong("pref_last_userid", id).commit();
    }

    public static long getLastUser() {
        // Returns -1 when no user has been stored. The time getters below use the same -1 sentinel
        // for "never set".
        return getDefaultPref().getLong("pref_last_userid", -1);
    }

    public static void setOpenIdAvatar(long userId, String avatar) {
        getDefaultPref().edit().putString("pref_open_id_avatar" + userId, avatar)
                .commit();
    }

    public static String getOpenIdAvatar(long userId) {
        // Returns null when no avatar was stored for this user.
        return getDefaultPref().getString("pref_open_id_avatar" + userId, null);
    }

    public static void setLastUpdateMarkedTime(long time) {
        getDefaultPref().edit()
                .putLong("pref_last_update_marked_time", time).commit();
    }

    public static long getLastUpdateMarkedTime() {
        return getDefaultPref().getLong("pref_last_update_marked_time", -1);
    }

    public static void setLastUpdateHotTime(long time) {
        getDefaultPref().edit()
                .putLong("pref_last_update_hot_time", time).commit();
    }

    public static long getLastUpdateHotTime() {
        return getDefaultPref().getLong("pref_last_update_hot_time", -1);
    }

    public static void setLastRegisterDeviceTime(long time) {
        getDefaultPref().edit()
                .putLong("pref_last_register_device_time", time).commit();
    }

    public static long getLastRegisterDeviceTime() {
        return getDefaultPref().getLong("pref_last_register_device_time", -1);
    }

    public static void setLastRingTime(long time) {
        getDefaultPref().edit()
                .putLong("pref_last_ring_time", time).commit();
    }

    public static long getLastRingTime() {
        return getDefaultPref().getLong("pref_last_ring_time", -1);
    }

    public static void setLastDeviceId(String deviceId) {
        getDefaultPref().edit()
                .putString("pref_last_device_id", deviceId).commit();
    }

    public static String getLastDeviceId() {
        // Returns an empty string, not null, when unset, unlike getOpenIdAvatar.
        return getDefaultPref().getString("pref_last_device_id", "");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void saveActiveThings(String thingsString) {
        getDefaultPref().edit()
                .putString("pref_last_active_thing", thingsString).commit();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static List<Thing> loadActiveThings() {
        // A missing key gives null, which goes through the same StringUtils.isNotEmpty check as
        // any other input.
        String thingSet = getDefaultPref().getString("pref_last_active_thing", null);
        return parseThingList(thingSet);
    }

    public static void setHotThingCount(int count) {
        getDefaultPref().edit()
                .putInt("pref_hot_thing_count", count).commit();
    }

    public static int getHotThingCount() {
        return getDefaultPref().getInt("pref_hot_thing_count", 0);
    }

    /**
     * Always returns a non-null list, possibly empty. Each element is read with optString, so an
     * object element reaches Thing.of as its JSON text, and elements for which Thing.of returns
     * null are dropped. Only the JSONArray constructor can throw here, so malformed input is
     * logged and yields an empty list. For example, a two-element array whose second element
     * Thing.of rejects gives a one-item list.
     */
    private static List<Thing> parseThingList(String thingString) {
        List<Thing> thingList = new ArrayList<Thing>();
        try {
            if (StringUtils.isNotEmpty(thingString)) {
                JSONArray jsonArray = new JSONArray(thingString);
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    Thing thing = Thing.of(jsonArray.optString(i));
                    if (thing != null) {
                        thingList.add(thing);
                    }
                }
            }
        } catch (JSONException e) {
            NLog.e(TAG, e);
        }
        return thingList;
    }
}

package com.galdavio.ing;

import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;

import com.android.volley.Response;
import com.talderex.volley.toolbox.OkVolley;
import com.talderex.volley.toolbox.Session;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.provider.LocationProvider;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.TrackerManager;

import natalya.log.NLog;

import org.json.JSONObject;

/**
 * Holds the login session (kept in the default preferences as the session's JSON, so it survives
 * a restart), the id of the chat or user on screen and the last known location.
 */
public class ThingsApp extends Application {

    private static final String TAG = ThingsApp.class.getSimpleName();

    private static final String PREF_SESSION = "pref_session";

    private static final String CHANNEL = "official";

    private static ThingsApp sApp;

    /**
     * The chat or user whose conversation is on screen, -1 when none.
     */
    private static long sActiveId = -1;

    /**
     * Set by the LocationProvider started in onCreate; null until a location arrives.
     */
    public Location lastKnownLocation;

    public static ThingsApp getApp() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;

        OkVolley.newRequestQueue(this);
        restoreSession();

        TrackerManager.getInstance().init(this);

        new LocationProvider(this);
        LocationProvider.getLocation(new LocationProvider.LocationCallback() {
            @Override
            public void onReceiveLocation(Location location) {
                lastKnownLocation = location;
            }

            @Override
            public void onCurrentInvalid() {
            }
        }, false);
    }

    @Override
    public void onTerminate() {
        LocationProvider.destroy();
        super.onTerminate();
    }

    private void restoreSession() {
        // A start begins with the stored session only (none when nothing is stored).
        OkVolley.getInstance().setSession(null);
        String json = PreferenceUtils.getDefaultPref().getString(PREF_SESSION, null);
        if (StringUtils.isNotEmpty(json)) {
            try {
                OkVolley.getInstance().setSession(new Session(new JSONObject(json)));
            } catch (Exception e) {
                NLog.e(TAG, e);
            }
        }
    }

    public static String getVersionName() {
        try {
            return sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDoubanChannel() {
        return CHANNEL;
    }

    public static void setActiveId(long id) {
        sActiveId = id;
    }

    public static long getActiveId() {
        return sActiveId;
    }

    /**
     * The session of the logged-in user, null when nobody is logged in.
     */
    public Session getAuthenticator() {
        return OkVolley.getInstance().getSession();
    }

    /**
     * The logged-in user's id, -1 when nobody is logged in.
     */
    public long getCurrentUserId() {
        Session session = getAuthenticator();
        return session != null ? session.userId : -1;
    }

    /**
     * Stores the session and registers the known device for the user, so pushes reach them.
     */
    public void login(Session session) {
        OkVolley.getInstance().setSession(session);
        // The open database (the previous or the anonymous user's) must not serve the new id.
        DatabaseHelper.getInstance().close();
        PreferenceUtils.getDefaultPref().edit()
                .putString(PREF_SESSION, session.toJson().toString()).commit();
        PreferenceUtils.setLastUser(session.userId);

        String deviceId = PreferenceUtils.getLastDeviceId();
        if (StringUtils.isNotEmpty(deviceId)) {
            registerDevice(deviceId);
        }
    }

    /**
     * Unregisters the known device from the user's pushes, closes the user's database and drops
     * the session.
     */
    public void logout() {
        if (getAuthenticator() == null) {
            return;
        }
        String deviceId = PreferenceUtils.getLastDeviceId();
        if (StringUtils.isNotEmpty(deviceId)) {
            OkVolley.getInstance().getRequestQueue().add(RequestUtils.unregisterDevice(deviceId, null, null));
        }
        OkVolley.getInstance().setSession(null);
        DatabaseHelper.getInstance().close();
        PreferenceUtils.getDefaultPref().edit().remove(PREF_SESSION).commit();
    }

    public void registerDevice(final String uuid) {
        OkVolley.getInstance().getRequestQueue().add(RequestUtils.registerDevice(uuid,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        PreferenceUtils.setLastDeviceId(uuid);
                        PreferenceUtils.setLastRegisterDeviceTime(System.currentTimeMillis());
                    }
                }, new RequestUtils.BaseErrorListener()));
    }
}

/*
 * Tests LocationProvider against Robolectric's LocationManager shadow and the test server: logging
 * in starts network updates, a simulated fix lands in ThingsApp's lastKnownLocation, and messages
 * then carry and report distances. The second test goes through the failures: a timeout reported
 * to the callback, a destroy that drops a pending timeout, and disabled providers refused at once.
 * The callback helper records each onCurrentInvalid call in a flag array, so the checks can tell
 * which request failed.
 */
package com.galdavio.ing.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galdavio.ing.ServerRule;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.service.MessageService;
import com.talderex.volley.toolbox.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    @Rule public final ServerRule server = new ServerRule();

    private final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void theDeviceLocationGoesWithPostsAndGivesMessagesTheirDistance() throws Exception {
        Session alice = server.logIn("alice");
        // Logging in starts locating; wait until a listener is registered on the network provider
        // before a fix is simulated.
        ServerRule.idleUntil(() -> !shadowOf(locations).getLocationUpdateListeners("network").isEmpty());
        // The locating thread is reachable only through the private static field mLocationThread;
        // it is read before the fix so its end can be watched.
        Field field = LocationProvider.class.getDeclaredField("mLocationThread");
        field.setAccessible(true);
        Thread locating = (Thread) field.get(null);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLongitude(116.4);
        here.setLatitude(39.9);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        ServerRule.idleUntil(() -> ThingsApp.getApp().lastKnownLocation != null);
        assertEquals(39.9, ThingsApp.getApp().lastKnownLocation.getLatitude(), 0);
        // With the fix given, its thread ends.
        locating.join(10000);
        assertFalse(locating.isAlive());

        int thing = ((JSONObject) server.call("POST", "thing", alice.accessToken, "title", "cats")).getInt("id");
        final int chatId = ((JSONObject) server.call("POST", "things/" + thing + "/group_chat", alice.accessToken,
                "content", "first")).getInt("id");
        Intent send = new Intent(RuntimeEnvironment.getApplication(), MessageService.class)
                .setAction("com.talderex.things.action.POST_MESSAGE").putExtra("intent_key_chat_id", chatId)
                .putExtra("intent_key_chat_type", 1).putExtra("intent_key_content", "here");
        // The post-message action sends here to the group chat; create and then startCommand run
        // the service as the system would.
        Robolectric.buildService(MessageService.class, send).create().startCommand(0, 1);
        ServerRule.idleUntil(() -> messages(chatId).length() == 2);
        // Index 0 is the newest message, the one just sent.
        Message mine = Message.of(messages(chatId).getJSONObject(0).toString());
        assertEquals("here", mine.content);
        // The message was sent from the current fix, so its distance reads 0m.
        assertEquals("0m", mine.getDistanceString());

        String bob = server.token("bob");
        Message bobs = Message.of(server.call("POST", "group_chats/" + chatId + "/message", bob,
                "content", "there", "lng", "116.4", "lat", "40.0").toString());
        // Bob's latitude 40.0 is 0.1 degree north of the fix at the same longitude, about 11.1 km,
        // shown with one decimal.
        assertEquals("11.1km", bobs.getDistanceString());
    }

    @Test
    public void withoutALocationTheCallerHearsItIsInvalid() throws Exception {
        // One flag per request: index 0 for the timed-out request, 1 for the GPS request, 2 for
        // the request without GPS.
        final boolean[] invalid = new boolean[3];
        // true means locating has started rather than failed.
        assertTrue(LocationProvider.getLocation(callback(invalid, 0), false));
        // The locating thread posts its timeout once it runs.
        ServerRule.idleUntil(() -> {
            // Each check moves the main looper 10 s ahead, so the timeout fires as soon as the
            // locating thread has posted it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            return invalid[0];
        });

        // Destroyed while locating, its timeout goes with it.
        assertTrue(LocationProvider.getLocation(null, false));
        // Waiting until a task is scheduled on the main looper gives destroy a pending timeout to
        // cancel before the 10 s idle.
        ServerRule.idleUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        LocationProvider.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS disabled both requests return false and report invalid at once, before any
        // looper time passes.
        assertFalse(LocationProvider.getLocation(callback(invalid, 1), true));
        assertTrue(invalid[1]);
        assertFalse(LocationProvider.getLocation(callback(invalid, 2), false));
        assertTrue(invalid[2]);
        // No fix arrived in this test, so lastKnownLocation is still null.
        assertEquals(null, ThingsApp.getApp().lastKnownLocation);
    }

    private JSONArray messages(int chatId) throws Exception {
        // The messages are read without a token.
        return (JSONArray) server.call("GET", "group_chats/" + chatId + "/messages", null);
    }

    private static LocationProvider.LocationCallback callback(final boolean[] invalid, final int i) {
        // Fixes are ignored; only an invalid report is recorded, in the slot given by i.
        return new LocationProvider.LocationCallback() {
            @Override
            public void onReceiveLocation(Location location) {
            }

            @Override
            public void onCurrentInvalid() {
                invalid[i] = true;
            }
        };
    }
}

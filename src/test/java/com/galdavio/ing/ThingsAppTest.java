/*
 * Tests signing out through ServerRule. Logging out from the profile menu clears the session, the
 * saved preference and the user database, then returns to MainAcitivity. Logging out from settings
 * also drops the phone's device id from the server and opens AccountActivity on a cleared task. A
 * rejected token signs the app out on its own, while other API errors only show a dialog.
 */
package com.galdavio.ing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.ProfileActivity;
import com.galdavio.ing.app.SettingActivity;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.utils.PreferenceUtils;
import com.talderex.volley.toolbox.Session;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * Signing out: from the profile menu, from settings, and on the API's code 103.
 */
@RunWith(RobolectricTestRunner.class)
public class ThingsAppTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void signOutFromProfileMenuGoesToMainAndFromSettingsToLogin() throws Exception {
        Session session = server.logIn("ann");
        assertEquals("things_" + session.userId + ".db", DatabaseHelper.getInstance().getDatabaseName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("intent_key_user_id", session.userId)).setup().get();
        shadowOf(profile).clickMenuItem(R.id.menu_item_logout);
        assertSignedOut();
        // pending() looks at the queue right after the click, so any unregister request would
        // still be in it.
        assertFalse("a phone with no device id unregisters nothing", ServerRule.pending("/devices/"));
        assertTrue(profile.isFinishing());
        assertEquals(MainAcitivity.class.getName(), nextStarted().getComponent().getClassName());

        // The phone's device id goes to each user who signs in, and leaves with them.
        PreferenceUtils.setLastDeviceId("dev-1");
        Session bob = server.logIn("bob");
        // devices() maps each device id to its owning user id, so each wait checks that the id
        // moved to the user who just signed in.
        ServerRule.idleUntil(() -> Long.valueOf(bob.userId).equals(server.devices().get("dev-1")));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.logout).performClick();
        assertSignedOut();
        // The entry has to disappear entirely, not just change owner, before the next login claims
        // the id again.
        ServerRule.idleUntil(() -> !server.devices().containsKey("dev-1"));
        Session frank = server.logIn("frank");
        ServerRule.idleUntil(() -> Long.valueOf(frank.userId).equals(server.devices().get("dev-1")));
        assertTrue(setting.isFinishing());
        Intent login = nextStarted();
        assertEquals(AccountActivity.class.getName(), login.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TASK tests that one bit, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void apiCode103LogsOutAndGoesToMainWhileOtherErrorsOnlyShow() throws Exception {
        Session session = server.logIn("ann");
        // User id 999 is not expected to exist on the server, so the profile load fails with an
        // ordinary error. A dialog appears, but the authenticator and the screen both stay.
        final ProfileActivity missing = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("intent_key_user_id", 999L)).setup().get();
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertNotNull(ThingsApp.getApp().getAuthenticator());
        assertFalse(missing.isFinishing());

        // The server no longer knows the session's token.
        ThingsApp.getApp().login(new Session(new JSONObject()
                .put("user_id", session.userId).put("access_token", "expired")));
        // The server refuses the profile request made with the token expired. The app then signs
        // out and finishes the screen without any tap.
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("intent_key_user_id", session.userId)).setup().get();
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.isFinishing();
            }
        });
        assertSignedOut();
        assertEquals(MainAcitivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static void assertSignedOut() {
        // Signed out means no authenticator, no saved pref_session, and a database named with user
        // id -1.
        assertNull(ThingsApp.getApp().getAuthenticator());
        assertNull(PreferenceUtils.getDefaultPref().getString("pref_session", null));
        assertEquals("things_-1.db", DatabaseHelper.getInstance().getDatabaseName());
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

/*
 * Sends the push service's device-id broadcast to MessageReceiver and checks, through ServerRule's
 * server, that ids are registered and remembered. The first test covers three cases: registration
 * before login, registration again after login, and skipping an id already stored. The second test
 * checks that a push carrying no message starts no service.
 */
package com.galdavio.ing.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galdavio.ing.ServerRule;
import com.galdavio.ing.utils.PreferenceUtils;
import com.talderex.artery.utils.ArteryConstants;
import com.talderex.volley.toolbox.Session;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    @Rule public final ServerRule server = new ServerRule();

    @Test
    public void aNewDeviceIdIsRegisteredAnonymouslyOrForTheUserAndStored() throws Exception {
        // The broadcast is only sent here, so the test polls the stored last id before it reads
        // the server's map.
        notifyDeviceId("dev-1");
        ServerRule.idleUntil(() -> "dev-1".equals(PreferenceUtils.getLastDeviceId()));
        // Before login the server holds the device under user id 0.
        assertEquals(Long.valueOf(0), server.devices().get("dev-1"));

        Session alice = server.logIn("alice");
        // Logging in is expected to move dev-1 to alice's user id, so the test waits for the map
        // to show it.
        ServerRule.idleUntil(() -> Long.valueOf(alice.userId).equals(server.devices().get("dev-1")));

        // The stored id is not registered again; a new one is, for the user.
        server.devices().clear();
        // dev-1 is sent first and matches the stored id, so it must not reach the server; the
        // containsKey check at the end proves this.
        notifyDeviceId("dev-1");
        notifyDeviceId("dev-2");
        ServerRule.idleUntil(() -> "dev-2".equals(PreferenceUtils.getLastDeviceId()));
        assertEquals(Long.valueOf(alice.userId), server.devices().get("dev-2"));
        assertFalse(server.devices().containsKey("dev-1"));
    }

    @Test
    public void aPushWithoutAMessageStartsNoHandler() {
        Intent intent = new Intent(ArteryConstants.ACTION_MESSAGE_RECEIVE);
        // This JSON has no "message" field, unlike the wrapping that push() in
        // PushHandlerServiceTest builds, so there is nothing to hand on.
        intent.putExtra(ArteryConstants.EXTRA_MESSAGE, "{\"id\":1}");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the test asserts that no service
        // was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Only sends the broadcast; callers wait on the stored id themselves.
     */
    private static void notifyDeviceId(String id) {
        Intent intent = new Intent(ArteryConstants.ACTION_NOTIFY_DEVICE_ID);
        intent.putExtra(ArteryConstants.EXTRA_DEVICE_ID, id);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}

/*
 * Checks where each kind of notification leads when tapped. Bob posts a group message and a
 * whisper on the server; each is parsed with Message.of and handed to NotificationUtils. Home and
 * thing actions are called directly. open() fires the content intent of the shown notification and
 * starts the screen it names, so the fragment and its arguments can be checked. cancelAll in
 * open() leaves only the next notification shown, which is what makes get(0) correct.
 */
package com.galdavio.ing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.app.ConversationActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.ThingActivity;
import com.galdavio.ing.fragment.ConversationFragment;
import com.galdavio.ing.fragment.ThingChatsFragment;
import com.galdavio.ing.fragment.WhisperFragment;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Message;
import com.talderex.volley.toolbox.Session;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    @Rule public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void tappingANotificationOpensTheChatTheUserMainOrTheThing() throws Exception {
        Session alice = server.logIn("alice");
        String bob = server.token("bob");
        // The whisper's screen should carry bob's id.
        long bobId = ((JSONObject) server.call("GET", "user", bob)).getLong("id");
        int thingId = ((JSONObject) server.call("POST", "thing", bob, "title", "cats")).getInt("id");
        final int chatId = ((JSONObject) server.call("POST", "things/" + thingId + "/group_chat", bob,
                "content", "first")).getInt("id");
        // Parsing alice's view of the chat with Chat.of is followed by a wait until Chat.getById
        // finds it, before the message is notified.
        Chat.of(server.call("GET", "group_chats/" + chatId, alice.accessToken).toString());
        ServerRule.idleUntil(() -> Chat.getById(chatId) != null);

        NotificationUtils.newMessageNotification(Message.of(server.call("POST", "group_chats/" + chatId
                + "/message", bob, "content", "hello").toString()));
        // A group message opens ConversationActivity with a ConversationFragment keyed by the chat
        // id.
        Fragment chat = open(ConversationActivity.class);
        assertTrue(chat instanceof ConversationFragment);
        assertEquals(chatId, chat.getArguments().getInt("intent_key_chat_id"));

        NotificationUtils.newMessageNotification(Message.of(server.call("POST", "whispers/message", bob,
                "to_user_id", String.valueOf(alice.userId), "content", "psst").toString()));
        // A whisper opens the same activity, but with WhisperFragment keyed by the sender's user
        // id.
        Fragment whisper = open(ConversationActivity.class);
        assertTrue(whisper instanceof WhisperFragment);
        assertEquals(bobId, whisper.getArguments().getLong("intent_key_user_id"));

        NotificationUtils.homeActionNotification("news", "read it");
        // A home action only needs to open MainAcitivity; its fragment is not checked.
        open(MainAcitivity.class);

        NotificationUtils.thingActionNotification("news", "read it", thingId);
        Fragment thing = open(ThingActivity.class);
        assertTrue(thing instanceof ThingChatsFragment);
        assertEquals(thingId, thing.getArguments().getInt("intent_key_thing_id"));
    }

    /** Taps the notification just shown and starts the screen it opens; gives that screen's fragment. */
    private Fragment open(Class<? extends FragmentActivity> screen) throws Exception {
        // The previous open() cancelled everything, so index 0 is the notification just shown.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        notifications.cancelAll();
        // Sending the PendingIntent records the activity on the application shadow, and
        // getNextStartedActivity reads it back.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // setup() takes the activity through its start, so its fragment is already in
        // fragment_container.
        return Robolectric.buildActivity(screen, opened).setup().get().getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }
}

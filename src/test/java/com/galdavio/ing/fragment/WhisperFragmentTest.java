/*
 * Checks the one-to-one chat screen opened on another user, using ChatFixture to log in, store
 * whispers and open the screen, and the send helpers shared with ConversationFragmentTest. The
 * first test follows one whisper through showing its messages, clearing its unread count on pause,
 * a sent row shown before the send runs, the server's copy after it, and a failing send that
 * outlives its screen. The second opens a chat with a user who has no whisper yet, checks that the
 * stored whisper matches the server's, and that leaving without writing removes it.
 */
package com.galdavio.ing.fragment;

import static com.galdavio.ing.fragment.ChatFixture.list;
import static com.galdavio.ing.fragment.ChatFixture.open;
import static com.galdavio.ing.fragment.ChatFixture.runSend;
import static com.galdavio.ing.fragment.ChatFixture.waitRows;
import static com.galdavio.ing.fragment.ConversationFragmentTest.send;
import static com.galdavio.ing.fragment.ConversationFragmentTest.waitSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.AbsListView;
import android.widget.ListView;

import com.galdavio.ing.ServerRule;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Whisper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class WhisperFragmentTest {

    @Rule public final ServerRule server = new ServerRule();

    @Test
    public void showsTheUsersWhispersMarksReadOnLeavingAndSends() throws Exception {
        ChatFixture f = new ChatFixture(server);
        f.storeWhisper();
        f.whisper(f.me.userId, "hi");
        long there = f.whisper(f.me.userId, "there").getLong("create_time");
        ActivityController screen = open(f.otherId, 0);
        ListView list = list(screen);
        waitRows(list, "hi,there");
        // The unread count is set only after the rows show, so the pause below has something to
        // clear.
        Whisper.getByUserId(f.otherId, false).setUnreadMsgCount(2);

        screen.pause();
        Whisper whisper = Whisper.getByUserId(f.otherId, false);
        // Both the whisper's own count and the count of its unread stored messages must be zero
        // after the pause.
        assertEquals(0, whisper.getUnreadMsgCount() + Message.Manager.getUnreadCount(whisper.getId(), 0));
        // The active time becomes the create time of the newest message, there.
        assertEquals(there, whisper.getActiveTime());

        screen.resume();
        send(screen, "yo");
        // The row appears before runSend lets the send go out, so it comes from the local copy.
        waitRows(list, "hi,there,yo");
        runSend();
        waitSent(list, "yo", 0);
        // Read as the other user, the server lists yo first in its messages with me.
        JSONArray onServer = (JSONArray) server.call("GET", "whispers/messages", f.other, "to_user_id", String.valueOf(f.me.userId));
        assertEquals("yo", onServer.getJSONObject(0).getString("content"));

        // A send that fails after the screen was recreated is not the new screen's: it only scrolls.
        server.server.stop();
        send(screen, "lost");
        screen.recreate();
        runSend();
        ServerRule.idleUntil(() -> !ServerRule.pending("whispers/message"));
        // list(screen) reads the recreated screen's list, not the list variable taken from the
        // first screen.
        assertEquals(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL, list(screen).getTranscriptMode());
    }

    @Test
    public void createsTheWhisperOnTheServerAndDeletesItOnLeavingWithoutAMessage() throws Exception {
        ChatFixture f = new ChatFixture(server);
        // The third user exists only to be whispered to; its id comes from the server's user
        // record.
        long third = ((JSONObject) server.call("GET", "user", server.token("third"))).getLong("id");
        ActivityController screen = open(third, 0);
        // The screen may ask for the whisper twice while it is being made; both answers are stored.
        ServerRule.idleUntil(() -> Whisper.getByUserId(third, false) != null && !ServerRule.pending("/api/whisper"));
        // After settle, the stored whisper's id must equal the one the server returns for me and
        // third, whichever answer was stored last.
        ServerRule.settle();
        JSONObject onServer = (JSONObject) server.call("GET", "whispers", f.me.accessToken, "to_user_id", "" + third);
        assertEquals(Whisper.getByUserId(third, false).getId(), onServer.getInt("id"));

        // Its messages were asked for while it was being made: no error shows.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Tearing the screen down without a message must leave no stored whisper for that user.
        screen.pause().stop().destroy();
        assertNull(Whisper.getByUserId(third, false));
    }
}

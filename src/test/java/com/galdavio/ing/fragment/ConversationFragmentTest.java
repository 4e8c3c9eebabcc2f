/*
 * Robolectric tests of the conversation screen, each built on a fresh ChatFixture against the
 * ServerRule server. They cover how stored and fetched messages and likes are merged in time
 * order. They also cover how text and image sends show pending and failed states once
 * MessageService is run by hand, loading older messages by pulling down, polling every five
 * seconds while not joined, marking the chat read on pause, leaving out a blocked user's messages,
 * and the debug text's dialog. The static helpers at the bottom build message JSON, type and send
 * text, and wait for the last row's send state.
 */
package com.galdavio.ing.fragment;

import static com.galdavio.ing.fragment.ChatFixture.list;
import static com.galdavio.ing.fragment.ChatFixture.open;
import static com.galdavio.ing.fragment.ChatFixture.rows;
import static com.galdavio.ing.fragment.ChatFixture.runSend;
import static com.galdavio.ing.fragment.ChatFixture.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.app.ConversationActivity;
import com.galdavio.ing.app.ThingActivity;
import com.galdavio.ing.image.ImageInfo;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.LikeMessage;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.utils.Res;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Objects;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {

    /**
     * A new ServerRule for each test, so every test starts with its own server state and logins.
     */
    @Rule public final ServerRule server = new ServerRule();

    @Test
    public void showsStoredMessagesAndLikesWithTheServersInTimeOrderAndLinksToTheThing() throws Exception {
        ChatFixture f = new ChatFixture(server);
        f.storeChat(false);
        // Stores the thing locally so the screen can show its title, which is checked below.
        Thing.of(f.thing.toString());
        // Two stored messages and a like between them, all within one second, older than the server's.
        String user = server.call("GET", "users/" + f.otherId, null).toString();
        // Times 1000100 and 1000900 bracket the like at 1000500, so the expected order is s1, +,
        // s2, all ahead of the server's messages.
        Message.of(message(9001, f.chatId, user, 1000100, "s1"));
        Message.of(message(9002, f.chatId, user, 1000900, "s2"));
        like(f, 1000500);
        f.post("a");
        f.post("b");

        ActivityController<ConversationActivity> screen = open(f.chatId, 1);
        // Stored rows come first, then the server's opening message and the two posts; a merge
        // that drops or duplicates a row never matches.
        waitRows(list(screen), "s1,+,s2,first,a,b");

        TextView thing = (TextView) screen.get().findViewById(R.id.thing_name);
        assertEquals(Res.getString(R.string.from_thing, "Tea"), thing.getText().toString());
        thing.performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(f.thing.getInt("id"), next.getIntExtra("intent_key_thing_id", 0));
        // Tapping the thing line also finishes the conversation screen.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void sendsTextAndImageShowingDotsAtOnceAndSendFailedOnFailure() throws Exception {
        ChatFixture f = new ChatFixture(server);
        f.storeChat(false);
        ActivityController<ConversationActivity> screen = open(f.chatId, 1);
        ListView list = list(screen);
        waitRows(list, "first");

        send(screen, "hello");
        // The typed text shows as its own row right away, before any send has run.
        waitRows(list, "first,hello");
        View status = lastRow(list).findViewById(R.id.status_indicator);
        assertEquals(View.VISIBLE, status.getVisibility());
        // While pending, the indicator is visible but carries no text, unlike the failed state
        // checked at the end.
        assertEquals("", ((TextView) status).getText().toString());
        runSend();
        // With status 0 the helper also needs a non-zero id, so this passes only once the server's
        // copy has replaced the local one.
        waitSent(list, "hello", 0);
        assertEquals(View.GONE, lastRow(list).findViewById(R.id.status_indicator).getVisibility());
        // A successful send marks the chat joined locally.
        assertTrue(Chat.getById(f.chatId).isJoined());

        // The image button's chooser answers with one picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        // An 8x8 PNG is written to the cache directory so the ImageInfo points at a real file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        screen.get().findViewById(R.id.image).performClick();
        ArrayList<ImageInfo> chosen = new ArrayList<ImageInfo>();
        chosen.add(new ImageInfo(picture.getPath(), Uri.fromFile(picture)));
        // Answers the chooser started by the image button with RESULT_OK and the one ImageInfo
        // under the extra key the screen reads.
        shadowOf(screen.get()).receiveResult(shadowOf(screen.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("ImageChooser.EXTRA_RESULT", chosen));
        // The image becomes the third row, after "first" and "hello".
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, lastRow(list).findViewById(R.id.message_image).getVisibility());
        runSend();
        // An image message has no text, hence a content of null.
        waitSent(list, null, 0);
        JSONArray onServer = (JSONArray) server.call("GET", "group_chats/" + f.chatId + "/messages", f.other);
        // The first message the server returns carries exactly one image, which shows the picture
        // was uploaded.
        assertEquals(1, onServer.getJSONObject(0).getJSONArray("images").length());

        // Deleting the chat as its starter makes the next send fail on the server.
        server.call("DELETE", "group_chats/" + f.chatId, f.other);
        send(screen, "late");
        runSend();
        // Status 2 is the failed send; the id is not checked in that case.
        waitSent(list, "late", 2);
        TextView failed = (TextView) lastRow(list).findViewById(R.id.status_indicator);
        assertEquals(Res.getString(R.string.send_failed), failed.getText().toString());
        // Only that some toast was shown is checked, not its text.
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullingDownLoadsOlderMessages() throws Exception {
        ChatFixture f = new ChatFixture(server);
        f.storeChat(true);
        // 62 posts plus "first" and "mine" make 64 messages on the server.
        for (int i = 0; i < 62; i++) {
            f.post("m" + i);
        }
        ActivityController<ConversationActivity> screen = open(f.chatId, 1);
        ListView list = list(screen);
        // The first load shows 60 rows, so the four oldest, 64 - 60, are left out and "m2" leads.
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 60);
        assertTrue(rows(list).startsWith("m2,"));

        list.setSelection(0);
        // Scrolls to the top and lets the layout settle before the gesture starts.
        shadowOf(Looper.getMainLooper()).idle();
        View layout = screen.get().findViewById(R.id.pull_refresh_layout);
        float x = layout.getWidth() / 2f;
        // A down near the top, moves to y 40 and then to the full height, and an up drag the
        // layout its whole height as a finger would; event times 0 to 30 keep the events in order.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, 40, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x, layout.getHeight(), 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x, layout.getHeight(), 0));
        // The older page adds the four missing rows, 60 + 4 = 64.
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 64);
        assertTrue(rows(list).startsWith("first,mine,m0,m1,m2,"));
    }

    @Test
    public void pollsEveryFiveSecondsOnlyWhileNotJoined() throws Exception {
        ChatFixture f = new ChatFixture(server);
        f.storeChat(false);
        // Left before the server tells it is not joined: nothing is polled until it is back.
        ActivityController<ConversationActivity> screen;
        synchronized (server.server) {
            screen = open(f.chatId, 1).pause();
        }
        // Waits until no request under /api/group_chats/ is still pending before the clock is
        // moved.
        ServerRule.idleUntil(() -> !ServerRule.pending("/api/group_chats/"));
        synchronized (server.server) {
            // Five seconds of main looper time pass while the screen is paused, and no /messages
            // request may follow, so a paused screen does not poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertFalse(ServerRule.pending("/messages"));
        }
        screen.resume();
        // Resuming asks for membership again; once that /join answer is in, the first page is
        // expected.
        ServerRule.idleUntil(() -> !ServerRule.pending("/join"));
        ListView list = list(screen);
        waitRows(list, "first");
        f.post("p1");
        // One five-second tick fetches "p1", because the chat is still not joined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitRows(list, "first,p1");

        // Sending joins the chat; then nothing more is polled.
        send(screen, "mine");
        runSend();
        waitSent(list, "mine", 0);
        f.post("p2");
        // Twelve seconds would cover two polls; the real sleep and the final idle let any request
        // already sent land, so the absence of "p2" shows polling stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first,p1,mine", rows(list));
    }

    @Test
    public void aSendFailingAfterTheScreenWasRecreatedStillEndsPolling() throws Exception {
        ChatFixture f = new ChatFixture(server);
        f.storeChat(false);
        ActivityController<ConversationActivity> screen = open(f.chatId, 1);
        waitRows(list(screen), "first");
        // The send is queued but not run, and the chat is then deleted so that the send will fail.
        send(screen, "lost");
        server.call("DELETE", "group_chats/" + f.chatId, f.other);
        // The failing send runs only after the screen is recreated, so its result must reach the
        // new instance.
        screen.recreate();
        ServerRule.idleUntil(() -> !ServerRule.pending("/join"));
        runSend();
        // Even a failed send leaves the chat marked joined locally.
        ServerRule.idleUntil(() -> Chat.getById(f.chatId).isJoined());
        // The recreated screen's list is expected in always-scroll transcript mode once the send
        // is done.
        assertEquals(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL, list(screen).getTranscriptMode());
    }

    @Test
    public void leavingMarksTheChatReadAndSetsItsActiveTime() throws Exception {
        ChatFixture f = new ChatFixture(server);
        Chat chat = f.storeChat(true);
        f.post("a");
        long last = f.post("b").getLong("create_time");
        // A like at time 1 sorts ahead of every message, hence the leading "+".
        like(f, 1);
        chat.setUnread(true);
        ActivityController<ConversationActivity> screen = open(f.chatId, 1);
        waitRows(list(screen), "+,first,mine,a,b");
        assertEquals(f.chatId, ThingsApp.getActiveId());
        // Waits for three unread messages to be stored from the fetch before the chat's own count
        // is recomputed from them.
        ServerRule.idleUntil(() -> Message.Manager.getUnreadCount(f.chatId, 1) == 3);
        Chat.getById(f.chatId).calcUnreadMsgCount();

        // Pausing is the step that marks everything read; the checks below cover messages, likes,
        // the chat's count and flag, the active time equal to b's create_time, and the active id
        // reset to -1.
        screen.pause();
        chat = Chat.getById(f.chatId);
        assertEquals(0, Message.Manager.getUnreadCount(f.chatId, 1) + LikeMessage.Manager.getUnreadCount(f.chatId));
        assertEquals(0, chat.getUnreadMsgCount());
        assertEquals(false, chat.existedUnread());
        assertEquals(last, chat.getActiveTime());
        assertEquals(-1, ThingsApp.getActiveId());
    }

    @Test
    public void asksForTheChatsMessagesAsTheUserSoWhatTheyBlockedIsLeftOut() throws Exception {
        ChatFixture f = new ChatFixture(server);
        f.storeChat(true);
        // "me" reports the other user, after which their new post must not appear.
        server.call("POST", "inappropriate_user/" + f.otherId, f.me.accessToken);
        f.post("blocked");
        // "first" is left out as well since it is the other user's, so only "me"'s "mine" remains.
        waitRows(list(open(f.chatId, 1)), "mine");
    }

    @Test
    public void debugTextOpensThePushDebugScreenInEitherConversation() throws Exception {
        ChatFixture f = new ChatFixture(server);
        f.storeChat(true);
        f.storeWhisper();
        f.whisper(f.me.userId, "hi");
        // Runs the same steps on a group chat screen, type 1 by chat id, and on a whisper screen,
        // type 0 by the other user's id.
        for (ActivityController<ConversationActivity> screen
                : new ActivityController[] {open(f.chatId, 1), open(f.otherId, 0)}) {
            // The joined chat shows "first,mine" and the whisper only "hi".
            waitRows(list(screen), screen.get().getIntent().getIntExtra("intent_key_chat_type", 1) == 1 ? "first,mine" : "hi");
            send(screen, "**debug**");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            // No service start means the debug text was never sent as a message.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        }
    }

    /** Stores the other user's like of the chat, as a push stores it. */
    void like(ChatFixture f, long time) throws Exception {
        // time becomes the like's create_time, which decides where the "+" row sorts among the
        // messages.
        LikeMessage.of("{\"id\":9003,\"target_id\":" + f.chatId + ",\"user\":" + server.call("GET", "users/" + f.otherId, null)
                + ",\"is_normal_like\":true,\"create_time\":" + time + "}");
    }

    /**
     * Type 1 with a submitter object is the group-chat shape that Message.of is given here;
     * content goes between quotes unescaped, so it must not contain a quote.
     */
    static String message(long id, int chatId, String user, long time, String content) {
        return "{\"id\":" + id + ",\"chat_id\":" + chatId + ",\"type\":1,\"submitter\":" + user
                + ",\"create_time\":" + time + ",\"content\":\"" + content + "\"}";
    }

    static void send(ActivityController<ConversationActivity> screen, String text) {
        ((TextView) screen.get().findViewById(R.id.content)).setText(text);
        // Clicking send with the text in place either queues a send for MessageService or, for the
        // debug text, shows a dialog without starting the service.
        screen.get().findViewById(R.id.send).performClick();
    }

    static View lastRow(ListView list) {
        // Idles first so the list has laid out its newest row before its child views are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the last visible child, which is the last adapter row only while the list is
        // scrolled to its end.
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** Waits for the last row to be the server's copy of content (status 0) or its failed send (2). */
    static void waitSent(ListView list, String content, int status) throws Exception {
        ServerRule.idleUntil(() -> {
            // Reads the last adapter item rather than a view, so the check does not depend on
            // layout.
            Message m = (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
            // For status 0 a zero id would still be the local pending copy, so it must be
            // non-zero; waitSent(list, "late", 2) passes on the failed local row whatever its id.
            return Objects.equals(content, m.content) && m.sendStatus == status && (status != 0 || m.id != 0);
        });
    }
}

/*
 * Checks how each push type is handled once PushHandlerService has run. Type 0 is a group message,
 * 1 a like, 2 a whisper, 3 a home action and 4 a thing action. Data is made on ServerRule's server
 * with bob's token, and the returned JSON is pushed to alice as if delivered. Each test then reads
 * the local database, the notification shadow and the messages posted on the event bus. push()
 * waits for the service's executor and the server, so the asserts after it see the handled result.
 * Tests that register this object on the bus rely on unregister() after each test.
 */
package com.galdavio.ing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.event.EventBusUtils;
import com.galdavio.ing.event.NewMessageEvent;
import com.galdavio.ing.fragment.MyChatsFragmentTest;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.LikeMessage;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.view.NoticeView;
import com.talderex.artery.utils.ArteryConstants;
import com.talderex.volley.toolbox.OkVolley;
import com.talderex.volley.toolbox.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the push service: sends the ACTION_MESSAGE_RECEIVE broadcast that MessageReceiver hands to
 * PushHandlerService, runs that service and looks at what is stored, posted and notified.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHandlerServiceTest {

    @Rule public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Messages from NewMessageEvent in the order they arrive; it is filled only in tests that
     * register this object.
     */
    private final List<Message> posted = new ArrayList<Message>();

    /**
     * Receives NewMessageEvent posts while this test object is registered.
     */
    public void onEvent(NewMessageEvent event) {
        posted.add(event.getMessage());
    }

    @After
    public void unregister() {
        // Unregistering and setting the active id back to -1, the value the tests use for no chat
        // on screen, keeps one test's listener and open chat out of the next test.
        EventBusUtils.unregister(this);
        ThingsApp.setActiveId(-1);
    }

    @Test
    public void groupMessageIsStoredJoinsTheChatAndNotifies() throws Exception {
        // Alice is the receiving user. Bob's token only writes to the server, so the app learns of
        // his messages through pushes alone.
        server.logIn("alice");
        EventBusUtils.register(this);
        String bob = server.token("bob");
        int chatId = chat(bob, "cats");
        JSONObject message = post(bob, chatId, "hello");

        // The chat is not in the local database before this push, and the asserts below show it
        // stored as joined.
        push(0, message);

        Chat chat = Chat.getById(chatId);
        assertTrue(chat.isJoined());
        assertTrue(chat.existedUnread());
        // The chat's active time is taken from the pushed message's create_time.
        assertEquals(message.getLong("create_time"), chat.getActiveTime());
        assertEquals("hello", Message.Manager.getDao().queryForId(message.getInt("id")).content);
        assertEquals(message.getLong("id"), posted.get(0).id);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void groupMessageIsNotNotifiedOnScreenMutedDisbandedOrWithPushOff() throws Exception {
        server.logIn("alice");
        String bob = server.token("bob");
        int chatId = chat(bob, "cats");

        // Marking the chat active stands for it being on screen, and then a push for it shows no
        // notification.
        ThingsApp.setActiveId(chatId);
        push(0, post(bob, chatId, "on screen"));
        assertEquals(0, shadowOf(notifications).size());
        ThingsApp.setActiveId(-1);

        // Muting stores the pushed message as already read. After the two pushes the chat's unread
        // count reads 1.
        Chat.getById(chatId).setMute(true);
        JSONObject muted = post(bob, chatId, "muted");
        push(0, muted);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(Message.Manager.getDao().queryForId(muted.getInt("id")).isRead());
        assertEquals(1, Chat.getById(chatId).getUnreadMsgCount());
        Chat.getById(chatId).setMute(false);

        // With push notifications switched off in the preferences, nothing is notified.
        PreferenceUtils.setPushNotification(false);
        push(0, post(bob, chatId, "push off"));
        assertEquals(0, shadowOf(notifications).size());
        PreferenceUtils.setPushNotification(true);

        JSONObject last = post(bob, chatId, "last");
        // Bob deletes the chat on the server before the last message is pushed, and settle() lets
        // that call finish.
        Chat.of(server.call("DELETE", "group_chats/" + chatId, bob).toString());
        ServerRule.settle();
        push(0, last);
        assertEquals(0, shadowOf(notifications).size());
        // All four messages are stored for the chat, even though none of them notified.
        assertEquals(4, Message.Manager.getDao().queryBuilder().where().eq(Message.COLUMN_CHAT_ID, chatId)
                .countOf());
    }

    @Test
    public void everyPushedMessageCountsOnItsRowAndOnTheChatsTab() throws Exception {
        server.logIn("alice");
        String bob = server.token("bob");
        long aliceId = ThingsApp.getApp().getCurrentUserId();
        final long bobId = userId(bob);
        int chatId = chat(bob, "cats");
        // The chat is first seen in this push; its message still counts.
        push(0, post(bob, chatId, "1"));
        // The wait lets bob's whisper row exist before the chats list is opened.
        push(2, whisper(bob, aliceId, "a"));
        ServerRule.idleUntil(() -> Whisper.Manager.getWhisperByUserId(bobId) != null);

        // Pushes made after this must update the list and tab that are already on screen.
        ListView list = MyChatsFragmentTest.myChats();
        for (String content : new String[] {"2", "3", "4"}) {
            push(0, post(bob, chatId, content));
        }
        push(2, whisper(bob, aliceId, "b"));
        NoticeView tab = (NoticeView) list.getRootView().findViewById(R.id.tab_chats);
        // Six is counted after opening the list: four group messages and two whispers.
        ServerRule.idleUntil(() -> tab.getNotice() == 6);
        String rows = MyChatsFragmentTest.row(list, 0) + "," + MyChatsFragmentTest.row(list, 1);
        // Row order is not fixed, so both rows are joined. One must show bob with 2 (his two
        // whispers) and the other 4 (the chat's group messages).
        assertTrue(rows, rows.contains("bob|2|") && rows.contains("|4|"));
        // From 100 on the badge reads "N", and the count goes on.
        tab.setNotice(100);
        // From 100, one increment gives 101, so the count is not capped at what the badge shows.
        tab.incrNotice();
        assertEquals(101, tab.getNotice());
    }

    @Test
    public void likeNotifiesOnlyTheChatOwner() throws Exception {
        Session alice = server.logIn("alice");
        EventBusUtils.register(this);
        String bob = server.token("bob");
        int mine = chat(alice.accessToken, "cats");
        int bobs = chat(bob, "dogs");
        // Each user likes the other's chat, which gives both chats a like.
        Chat.of(server.call("POST", "group_chats/" + mine + "/like", bob).toString());
        Chat.of(server.call("POST", "group_chats/" + bobs + "/like", alice.accessToken).toString());
        ServerRule.settle();
        JSONObject bobUser = (JSONObject) server.call("GET", "users/" + userId(bob), null);

        // Like 91 targets alice's own chat, so it notifies, is posted with id 91 and adds one
        // unread.
        push(1, like(91, mine, bobUser));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(91, posted.get(0).id);
        assertEquals(1, Chat.getById(mine).getUnreadMsgCount());
        assertTrue(Chat.getById(mine).existedUnread());

        notifications.cancelAll();
        // Like 92 targets bob's chat: it is stored as read and not notified, while the chat still
        // reports existedUnread.
        push(1, like(92, bobs, bobUser));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(LikeMessage.Manager.getDao().queryForId(92).isRead());
        assertTrue(Chat.getById(bobs).existedUnread());
    }

    @Test
    public void whisperFromABlockedUserIsReadAndNotNotified() throws Exception {
        server.logIn("alice");
        EventBusUtils.register(this);
        String bob = server.token("bob");
        final long aliceId = ThingsApp.getApp().getCurrentUserId();
        JSONObject first = whisper(bob, aliceId, "psst");

        push(2, first);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("psst", posted.get(0).content);
        assertNotNull(Message.Manager.getDao().queryForId(first.getInt("id")));

        final long bobId = userId(bob);
        // Bob's whisper row must exist before it can be blocked.
        ServerRule.idleUntil(() -> Whisper.Manager.getWhisperByUserId(bobId) != null);
        Whisper.Manager.getWhisperByUserId(bobId).setBlock(true);
        notifications.cancelAll();
        JSONObject blocked = whisper(bob, aliceId, "again");
        push(2, blocked);
        assertEquals(0, shadowOf(notifications).size());
        // The blocked whisper is still posted on the bus, which makes two in all, but it is stored
        // as read.
        assertEquals(2, posted.size());
        assertTrue(Message.Manager.getDao().queryForId(blocked.getInt("id")).isRead());
    }

    @Test
    public void homeAndThingActionsNotifyOncePerPushIdAndSkipDeletedThings() throws Exception {
        // Before login, home action id 1 notifies once, and pushing id 1 again notifies nothing.
        push(3, action(1, null));
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();
        push(3, action(1, null));
        assertEquals(0, shadowOf(notifications).size());

        // After login the pushes are remembered in the user's own database.
        Session alice = server.logIn("alice");
        // Id 2 has not been seen in alice's database, so it notifies.
        push(3, action(2, null));
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();

        // Two things are created and one of them is deleted, so one thing id is live and one is
        // gone.
        final int unknown = ((JSONObject) server.call("POST", "thing", alice.accessToken, "title", "cats")).getInt("id");
        int deleted = ((JSONObject) server.call("POST", "thing", alice.accessToken, "title", "dogs")).getInt("id");
        server.call("DELETE", "things/" + deleted, alice.accessToken);
        final List<String> fetched = new CopyOnWriteArrayList<String>();
        // The listener records each finished request, so the test can wait for the push's fetches
        // to end.
        OkVolley.getInstance().getRequestQueue().addRequestFinishedListener(r -> fetched.add(r.getUrl()));
        push(4, action(3, deleted));
        // Two finished requests mark the end of handling for the deleted thing, and only then is
        // the lack of a notification checked.
        ServerRule.idleUntil(() -> fetched.size() == 2);
        assertEquals(0, shadowOf(notifications).size());

        push(4, action(4, unknown));
        // For the live thing, the test waits for both the notification and the stored thing.
        ServerRule.idleUntil(() -> shadowOf(notifications).size() == 1 && Thing.Manager.getById(unknown) != null);
        notifications.cancelAll();
        push(4, action(4, unknown));
        push(4, action(5, unknown));
        // Id 4 repeated is skipped and id 5 notifies, so exactly one notification shows.
        assertEquals(1, shadowOf(notifications).size());
    }

    /** Sends the push as the push service would and runs the service it starts to its end. */
    public static void push(int type, JSONObject payload) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = new Intent(ArteryConstants.ACTION_MESSAGE_RECEIVE);
        // The inner object {"type":t,"payload":p} travels as a string. For example, push(2, x)
        // sends {"message":{"payload":"{\"type\":2,\"payload\":{...}}"}}.
        broadcast.putExtra(ArteryConstants.EXTRA_MESSAGE, new JSONObject().put("message", new JSONObject()
                .put("payload", new JSONObject().put("type", type).put("payload", payload).toString())).toString());
        app.sendBroadcast(broadcast);
        // Idling delivers the broadcast to MessageReceiver, which is expected to start
        // PushHandlerService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushHandlerService.class.getName(), started.getComponent().getClassName());
        // create() only runs onCreate, so onHandleIntent is called directly.
        Robolectric.buildService(PushHandlerService.class, started).create().get().onHandleIntent(started);
        // Waiting on an empty task submitted to sExecutor holds the test until the executor
        // reaches it. settle() then waits for the server calls.
        PushHandlerService.sExecutor.submit(() -> { }).get();
        ServerRule.settle();
    }

    /**
     * A group chat belongs to a thing. The helper creates the thing, then its chat with a first
     * message, and returns the chat id.
     */
    private int chat(String token, String title) throws Exception {
        int thing = ((JSONObject) server.call("POST", "thing", token, "title", title)).getInt("id");
        return ((JSONObject) server.call("POST", "things/" + thing + "/group_chat", token, "content", "first"))
                .getInt("id");
    }

    private JSONObject post(String token, int chatId, String content) throws Exception {
        return (JSONObject) server.call("POST", "group_chats/" + chatId + "/message", token, "content", content);
    }

    private JSONObject whisper(String token, long to, String content) throws Exception {
        return (JSONObject) server.call("POST", "whispers/message", token, "to_user_id", String.valueOf(to),
                "content", content);
    }

    private long userId(String token) throws Exception {
        return ((JSONObject) server.call("GET", "user", token)).getLong("id");
    }

    /**
     * The like is built by hand so the test picks its id, and create_time is the current clock.
     */
    private static JSONObject like(long id, int chatId, JSONObject user) throws Exception {
        return new JSONObject().put("id", id).put("target_id", chatId).put("user", user)
                .put("is_normal_like", true).put("create_time", System.currentTimeMillis());
    }

    /**
     * thing_id is set only when thingId is given, which the tests use for type 4 pushes.
     */
    private static JSONObject action(int id, Integer thingId) throws Exception {
        JSONObject action = new JSONObject().put("id", id).put("title", "news").put("content", "read it");
        return thingId == null ? action : action.put("thing_id", thingId);
    }
}

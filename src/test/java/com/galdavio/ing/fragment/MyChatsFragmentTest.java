/*
 * Robolectric tests of the chats page of MainAcitivity, which lists group chats and whispers. Each
 * test sets up state with ChatFixture and direct server calls, opens the page through myChats, and
 * reads rows through row as title|unread mark|dot|latest message strings, so a change to those
 * view ids breaks every check. They cover ordering and unread marks, the long-press menu for mute,
 * block and leave, the refresh of a row on a new-message event, and loading joined chats from the
 * server when nothing is stored locally.
 */
package com.galdavio.ing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.ConversationActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.event.EventBusUtils;
import com.galdavio.ing.event.NewMessageEvent;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.service.PushHandlerServiceTest;
import com.galdavio.ing.utils.Res;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;


@RunWith(RobolectricTestRunner.class)
public class MyChatsFragmentTest {

    @Rule public final ServerRule server = new ServerRule();

    @Test
    public void listsChatsAndWhispersMostRecentFirstWithUnreadMarksAndDeletedChats() throws Exception {
        ChatFixture f = new ChatFixture(server);
        Chat first = f.storeChat(true);
        int thingId = f.thing.getInt("id");
        // A second chat on the same thing, deleted at once; storing the DELETE answer keeps it
        // locally as a deleted chat.
        int second = ((JSONObject) server.call("POST", "things/" + thingId + "/group_chat", f.other, "content", "second")).getInt("id");
        Chat.of(server.call("DELETE", "group_chats/" + second, f.other).toString());
        JSONObject gone = (JSONObject) server.call("POST", "thing", f.other, "title", "Gone");
        // A third chat sits on a thing that is then deleted, and the DELETE answer is stored as
        // the thing.
        JSONObject onGone = (JSONObject) server.call("POST", "things/" + gone.getInt("id") + "/group_chat", f.other, "content", "third");
        Chat.of(onGone.toString());
        Thing.of(server.call("DELETE", "things/" + gone.getInt("id"), f.other).toString());
        f.storeWhisper();
        int thirdId = onGone.getInt("id");
        // Chat.of finishes later, so the third chat is waited for before it is read back.
        ServerRule.idleUntil(() -> Chat.getById(thirdId) != null);
        Chat.getById(second).setJoined(true);
        Chat third = Chat.getById(thirdId);
        third.setJoined(true);
        third.setUnread(true);
        // With 120 unread the mark reads N rather than the number, while the whisper's 7 shows as
        // 7.
        first.setUnreadMsgCount(120);
        // Moving the first chat's active time a minute ahead puts it at the top.
        first.setActiveTime(first.getActiveTime() + 60000);
        Whisper.getByUserId(f.otherId, false).setUnreadMsgCount(7);

        ListView list = myChats();
        assertEquals("first|N|-|", row(list, 0));
        assertEquals("other|7|-|", row(list, 1));
        // Deleted chats sort last and show the deleted text in place of a message; the third
        // chat's unread flag shows only as the dot.
        assertEquals("third||dot|" + Res.getString(R.string.chat_deleted), row(list, 2));
        assertEquals("second||-|" + Res.getString(R.string.chat_deleted), row(list, 3));
    }

    @Test
    public void longPressMutesLeavesAndBlocks() throws Exception {
        ChatFixture f = new ChatFixture(server);
        Chat chat = f.storeChat(true);
        f.storeWhisper();
        f.whisper(f.me.userId, "hi");
        ListView list = myChats();
        // The whisper holds a message and so leads the list; the chat is row 1.
        assertEquals("other", row(list, 0).split("\\|")[0]);

        // Item 0 toggles mute, and after muting its title flips to the resume text.
        assertEquals(Res.getString(R.string.chat_mute), longPress(list, 1, 0));
        assertTrue(chat.isMute());
        assertEquals(Res.getString(R.string.chat_resume_mute), longPress(list, 1, 0));
        assertFalse(chat.isMute());

        assertEquals(Res.getString(R.string.block), longPress(list, 0, 0));
        ServerRule.idleUntil(() -> Whisper.getByUserId(f.otherId, false).isBlocked());
        String whispers = "whispers/messages";
        // While blocked, "me"'s fetch of the whisper's messages from the server is empty; after
        // unblocking, the one "hi" is returned again.
        assertEquals(0, ((JSONArray) server.call("GET", whispers, f.me.accessToken, "to_user_id", "" + f.otherId)).length());
        assertEquals(Res.getString(R.string.unblock), longPress(list, 0, 0));
        ServerRule.idleUntil(() -> !Whisper.getByUserId(f.otherId, false).isBlocked());
        assertEquals(1, ((JSONArray) server.call("GET", whispers, f.me.accessToken, "to_user_id", "" + f.otherId)).length());

        // Item 1 on the chat row leaves it: the row goes, the local joined flag clears and the
        // server reports "me" no longer a member.
        assertEquals(Res.getString(R.string.chat_delete), longPress(list, 1, 1));
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 1 && !chat.isJoined());
        assertEquals(0, ((JSONObject) server.call("GET", "group_chats/" + f.chatId + "/join", f.me.accessToken)).getInt("is_member"));
    }

    @Test
    public void aNewMessageRefreshesItsRowAndATapOpensTheChatAndMarksItRead() throws Exception {
        ChatFixture f = new ChatFixture(server);
        Chat chat = f.storeChat(true);
        ListView list = myChats();
        assertEquals("first||-|", row(list, 0));

        // As the push handler does with a new message.
        Message message = Message.of(f.post("news").toString());
        // The unread message is counted before the chat recomputes its count, and only then is the
        // event posted.
        ServerRule.idleUntil(() -> Message.Manager.getUnreadCount(f.chatId, 1) == 1);
        chat.calcUnreadMsgCount();
        EventBusUtils.post(new NewMessageEvent(message));
        // The row's mark becomes 1 and the latest message reads as sender:content.
        ServerRule.idleUntil(() -> row(list, 0).equals("first|1|-|other:news"));

        // Tapping opens the conversation by chat id with type 1 and clears the unread counts
        // straight away.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(f.chatId, next.getLongExtra("intent_key_id", 0));
        assertEquals(1, next.getIntExtra("intent_key_chat_type", 0));
        assertEquals(0, Message.Manager.getUnreadCount(f.chatId, 1) + Chat.getById(f.chatId).getUnreadMsgCount());
    }

    @Test
    public void theMainScreenListsTheChatsAndWhispersJoinedOnTheServerAndPushesCountOnThem() throws Exception {
        ChatFixture f = new ChatFixture(server);
        // With nothing stored and nothing joined on the server, the page shows its empty view once
        // the /joined request is done.
        MainAcitivity none = Robolectric.buildActivity(MainAcitivity.class).setup().get();
        ServerRule.idleUntil(() -> !ServerRule.pending("/joined") && none.findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) none.findViewById(R.id.chat_list)).getChildCount());

        // As another phone of the user's: joins the chat and one more, and gets a whisper.
        server.call("POST", "group_chats/" + f.chatId + "/message", f.me.accessToken, "content", "mine");
        int second = ((JSONObject) server.call("POST", "things/" + f.thing.getInt("id") + "/group_chat", f.other, "content", "second")).getInt("id");
        server.call("POST", "group_chats/" + second + "/message", f.me.accessToken, "content", "mine");
        f.whisper(f.me.userId, "hi");
        // A second MainAcitivity then loads the three joined conversations from the server.
        ListView list = myChats();
        ServerRule.idleUntil(() -> list.getChildCount() == 3);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 3; i++) rows.add(row(list, i));
        // A TreeSet sorts the rows, because their order on screen is not checked here.
        assertEquals("[first||-|, other||-|, second||-|]", new TreeSet<String>(rows).toString());

        // Pushes the new message through PushHandlerServiceTest.push; the first chat's row, found
        // at its earlier position, must show the count and the text.
        PushHandlerServiceTest.push(0, f.post("news"));
        int at = rows.indexOf("first||-|");
        ServerRule.idleUntil(() -> row(list, at).equals("first|1|-|other:news"));
    }

    /** The main screen's chats page, once its rows are shown. */
    public static ListView myChats() throws Exception {
        MainAcitivity main = Robolectric.buildActivity(MainAcitivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(1);
        ListView list = (ListView) main.findViewById(R.id.chat_list);
        ServerRule.idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** title|unread mark|dot|latest message of a shown row. */
    public static String row(ListView list, int position) {
        // Idles the main looper so pending adapter updates are laid out before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position);
        // The mark's text counts only while it is visible, otherwise that field is empty, as in
        // "first||-|".
        TextView mark = (TextView) row.findViewById(R.id.new_message_mark);
        return ((TextView) row.findViewById(R.id.chat_title)).getText() + "|"
                + (mark.getVisibility() == View.VISIBLE ? mark.getText() : "") + "|"
                + (row.findViewById(R.id.new_message_mark_dot).getVisibility() == View.VISIBLE ? "dot" : "-") + "|"
                + ((TextView) row.findViewById(R.id.chat_latest_message)).getText();
    }

    /** Long-presses a row and picks an item of its menu; gives that item's title. */
    static String longPress(ListView list, int position, int item) {
        list.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The item title is read from the dialog's list before the click and returned for
        // checking.
        String title = menu.getListView().getAdapter().getItem(item).toString();
        shadowOf(menu.getListView()).performItemClick(item);
        // Idles again so the chosen action's main-thread work runs before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }
}

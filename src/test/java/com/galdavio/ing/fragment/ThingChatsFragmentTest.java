/*
 * Tests the thing screen's chat list. Chats appear as cards newest first, between a header and
 * footer rows, and a tap opens the conversation. The like and trash buttons call the server, and
 * the mark button marks the thing for the user. Anonymous taps lead to the account screen.
 * thingWithChats creates a thing with chats as a second user and stores its id and that user's
 * token in fields, so it must run before open. Several checks rebind a card view to another
 * position while a request is out, to show that a late answer does not overwrite the chat the card
 * now shows.
 */
package com.galdavio.ing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.ComposeActivity;
import com.galdavio.ing.app.ConversationActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.ThingActivity;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.PreferenceUtils;
import com.talderex.volley.toolbox.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ThingChatsFragmentTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Token of the second user, set by thingWithChats.
     */
    private String other;
    /**
     * Id of the thing the next open shows; set by thingWithChats and reassigned in the marking
     * test.
     */
    private int thing;
    /**
     * Set by each open call to the newest screen, which tapMark and the list checks use.
     */
    private ThingActivity activity;
    private ListView list;

    @Test
    public void chatsComeAsPagedCardsAndATapOpensTheConversation() throws Exception {
        server.logIn("me");
        // Eleven chats "chat 0" to "chat 10"; newest first puts "chat 10" at position 1 under the
        // header and "chat 0" at 11.
        thingWithChats(11);
        open(11);
        assertEquals("cat", ((TextView) activity.findViewById(R.id.thing_name)).getText().toString());
        assertEquals("chat 10", cardText(1, R.id.card_message));
        assertEquals("chat 0", cardText(11, R.id.card_message));
        // After the last card the final row is the no-more-content footer.
        assertEquals(app.getString(R.string.no_more_content),
                ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());

        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(chatId(1), next.getLongExtra("intent_key_id", -1));
        assertEquals(1, next.getIntExtra("intent_key_chat_type", -1));

        // A new intent and a rotation leave one list in the screen.
        ActivityController<ThingActivity> screen = Robolectric.buildActivity(ThingActivity.class, activity.getIntent()).setup();
        screen.newIntent(activity.getIntent()).recreate();
        // Lets the fragment work posted during recreation run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void likeAndUnlikeChangeTheCountAndTheOwnersTrashDisbands() throws Exception {
        Session me = server.logIn("me");
        thingWithChats(1);
        // Two chats of the user's own plus the other's one make 3 cards: "mine too" at 1, "mine"
        // at 2 and "chat 0" at 3, whose trash is gone because another user wrote it.
        server.call("POST", "things/" + thing + "/group_chat", me.accessToken, "content", "mine");
        server.call("POST", "things/" + thing + "/group_chat", me.accessToken, "content", "mine too");
        open(3);
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.card_trash).getVisibility());

        // A card shown for another chat before its like or delete is answered keeps that chat.
        View recycled = list.getAdapter().getView(2, null, list);
        String mine = "group_chats/" + recycled.getTag();
        recycled.findViewById(R.id.card_like).performClick();
        // The card is rebound to the other user's chat before the like is answered; once the
        // answer arrives the card must still show "chat 0".
        list.getAdapter().getView(3, recycled, list);
        ServerRule.idleUntil(() -> !ServerRule.pending(mine));
        assertEquals("chat 0", ((TextView) recycled.findViewById(R.id.card_message)).getText().toString());
        // Bound back to the user's own chat so that its trash button can be used.
        list.getAdapter().getView(2, recycled, list);
        recycled.findViewById(R.id.card_trash).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's answer alone runs, so the delete is sent but not yet answered.
        for (int i = 0; i < 10 && !ServerRule.pending(mine); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Rebound while the delete is out; after the answer the card still shows "chat 0" and the
        // server reports the chat disbanded.
        list.getAdapter().getView(3, recycled, list);
        ServerRule.idleUntil(() -> !ServerRule.pending(mine));
        assertEquals("chat 0", ((TextView) recycled.findViewById(R.id.card_message)).getText().toString());
        assertTrue(((JSONObject) server.call("GET", mine, null)).getBoolean("is_disbanded"));

        // Position 1 holds "mine too", the user's own newest chat.
        View card = list.getChildAt(1);
        TextView like = (TextView) card.findViewById(R.id.card_like);
        // No likes show as empty text, not "0".
        assertEquals("", like.getText().toString());
        like.performClick();
        ServerRule.idleUntil(() -> like.getText().toString().equals("1"));
        // The icon's resource id tells the liked state from the unliked one.
        assertEquals(R.drawable.ic_liked, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());
        like.performClick();
        ServerRule.idleUntil(() -> like.getText().length() == 0);
        assertEquals(R.drawable.ic_like, shadowOf(like.getCompoundDrawables()[0]).getCreatedFromResId());

        View trash = card.findViewById(R.id.card_trash);
        assertEquals(View.VISIBLE, trash.getVisibility());
        trash.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_delete_chat), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView message = (TextView) card.findViewById(R.id.card_message);
        // After the server deletes the chat the card's message turns into the chat-deleted string.
        ServerRule.idleUntil(() -> message.getText().toString().equals(app.getString(R.string.chat_deleted)));
        assertTrue(((JSONObject) server.call("GET", "group_chats/" + chatId(1), null)).getBoolean("is_disbanded"));
    }

    @Test
    public void anonymousLogsInFirstAndANewChatRefreshesTheList() throws Exception {
        // No login: a tap on a card, on new chat and on mark each open AccountActivity, and mark
        // stays unchecked.
        thingWithChats(1);
        open(1);
        shadowOf(list).performItemClick(1);
        assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.new_chat).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.mark_thing).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(((CompoundButton) activity.findViewById(R.id.mark_thing)).isChecked());

        server.logIn("me");
        activity.findViewById(R.id.new_chat).performClick();
        ShadowActivity.IntentForResult compose = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ComposeActivity.class.getName(), compose.intent.getComponent().getClassName());
        // Compose gets the thing's id and the REQUEST_COMPOSE code, so its result returns to this
        // screen.
        assertEquals(thing, compose.intent.getIntExtra("extra_thing_id", -1));
        assertEquals(IntentUtils.REQUEST_COMPOSE, compose.requestCode);

        // The other user adds a chat, and RESULT_OK from Compose makes the list load again: 2
        // chats plus 3 rows make 5, with the new chat first.
        server.call("POST", "things/" + thing + "/group_chat", other, "content", "new");
        shadowOf(activity).receiveResult(compose.intent, Activity.RESULT_OK, null);
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 2 + 3);
        layout();
        assertEquals("new", cardText(1, R.id.card_message));
    }

    @Test
    public void theMarkButtonMarksAndUnmarksOnTheServerAndInTheMainScreensList() throws Exception {
        Session me = server.logIn("me");
        // The first thing has no cards; its id is kept as cat before thing is reused for "dog".
        thingWithChats(0);
        int cat = thing;
        open(0);
        tapMark(1);
        // The thing field now holds "dog", so the next open and the tapMark calls after it act on
        // "dog" while the name extra stays "cat".
        thing = ((JSONObject) server.call("POST", "thing", other, "title", "dog")).getInt("id");
        open(0);
        tapMark(1);
        String marks = "users/" + me.userId + "/things";
        // Both marks reached the server.
        assertEquals(2, ((JSONArray) server.call("GET", marks, me.accessToken)).length());
        // Synced just now: the main screen shows the stored marks without asking the server.
        PreferenceUtils.setLastUpdateMarkedTime(System.currentTimeMillis());
        ActivityController<MainAcitivity> main = Robolectric.buildActivity(MainAcitivity.class).setup();
        ListView marked = (ListView) main.get().findViewById(R.id.lst_things);
        // The title header and the hot things' footer around the marks.
        ServerRule.idleUntil(() -> marked.getAdapter().getCount() == 2 + 2);

        // Tapping again on the "dog" screen unmarks it and the count falls to 0; the server then
        // lists only cat.
        tapMark(0);
        JSONArray left = (JSONArray) server.call("GET", marks, me.accessToken);
        assertEquals(cat, left.getJSONObject(0).getInt("id"));
        assertEquals(1, left.length());
        // Pausing and resuming makes the main screen show the new marks: title, cat and footer
        // make 3.
        main.pause().resume();
        ServerRule.idleUntil(() -> marked.getAdapter().getCount() == 2 + 1);
        // Item 0 is the title header, so the one marked thing is item 1.
        assertEquals(cat, ((Thing) marked.getAdapter().getItem(1)).id);

        // Marked again from another phone of the same user: the page shows it on opening.
        server.call("POST", "user/thing/" + thing, me.accessToken);
        open(0);
        ServerRule.idleUntil(() -> ((CompoundButton) activity.findViewById(R.id.mark_thing)).isChecked());
    }

    /** Taps the mark and waits for the thing's marker count that the server answers with. */
    private void tapMark(int markers) throws Exception {
        // The count text is read from the screen that open stored last.
        activity.findViewById(R.id.mark_thing).performClick();
        TextView count = (TextView) activity.findViewById(R.id.thing_member_count);
        ServerRule.idleUntil(() -> count.getText().toString().equals(app.getString(R.string.members, markers)));
    }

    private void thingWithChats(int chats) throws Exception {
        other = server.token("other");
        // Every thing made here is titled "cat", as open's name extra assumes.
        thing = ((JSONObject) server.call("POST", "thing", other, "title", "cat")).getInt("id");
        for (int i = 0; i < chats; i++) {
            server.call("POST", "things/" + thing + "/group_chat", other, "content", "chat " + i);
        }
    }

    /** Opens the thing screen and waits for the thing and its cards (the header, the paging and the end footers besides). */
    private void open(int cards) throws Exception {
        // The thing's id and name are passed under the screen's intent keys.
        Intent intent = new Intent(app, ThingActivity.class).putExtra("intent_key_thing_id", thing)
                .putExtra("intent_key_thing_name", "cat");
        activity = Robolectric.buildActivity(ThingActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.lst_chats);
        TextView count = (TextView) activity.findViewById(R.id.thing_member_count);
        // Layout is redone on each check so that rows exist. The count is cards plus 3, the
        // header, the paging footer and the end footer, and a filled member count shows that the
        // thing's details have arrived.
        ServerRule.idleUntil(() -> {
            layout();
            return list.getAdapter().getCount() == cards + 3 && count.length() > 0;
        });
    }

    private void layout() {
        // A 10000 px tall frame gives all eleven cards and the extra rows child views.
        list.measure(1000, 10000);
        list.layout(0, 0, 1000, 10000);
    }

    private String cardText(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private int chatId(int position) {
        // The card's tag holds the chat's id, the same one the like and delete requests use.
        return (Integer) list.getChildAt(position).getTag();
    }
}

package com.galdavio.ing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.ComposeActivity;
import com.galdavio.ing.app.ConversationActivity;
import com.galdavio.ing.app.ThingActivity;
import com.galdavio.ing.utils.IntentUtils;
import com.talderex.volley.toolbox.Session;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ThingChatsFragmentTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private String other;
    private int thing;
    private ThingActivity activity;
    private ListView list;

    @Test
    public void chatsComeAsPagedCardsAndATapOpensTheConversation() throws Exception {
        server.logIn("me");
        thingWithChats(11);
        open(11);
        assertEquals("cat", ((TextView) activity.findViewById(R.id.thing_name)).getText().toString());
        assertEquals("chat 10", cardText(1, R.id.card_message));
        assertEquals("chat 0", cardText(11, R.id.card_message));
        assertEquals(app.getString(R.string.no_more_content),
                ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());

        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(chatId(1), next.getLongExtra("intent_key_id", -1));
        assertEquals(1, next.getIntExtra("intent_key_chat_type", -1));
    }

    @Test
    public void likeAndUnlikeChangeTheCountAndTheOwnersTrashDisbands() throws Exception {
        Session me = server.logIn("me");
        thingWithChats(1);
        server.call("POST", "things/" + thing + "/group_chat", me.accessToken, "content", "mine");
        open(2);
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.card_trash).getVisibility());

        View card = list.getChildAt(1);
        TextView like = (TextView) card.findViewById(R.id.card_like);
        assertEquals("", like.getText().toString());
        like.performClick();
        ServerRule.idleUntil(() -> like.getText().toString().equals("1"));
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
        ServerRule.idleUntil(() -> message.getText().toString().equals(app.getString(R.string.chat_deleted)));
        assertTrue(((JSONObject) server.call("GET", "group_chats/" + chatId(1), null)).getBoolean("is_disbanded"));
    }

    @Test
    public void anonymousLogsInFirstAndANewChatRefreshesTheList() throws Exception {
        thingWithChats(1);
        open(1);
        shadowOf(list).performItemClick(1);
        assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.new_chat).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        server.logIn("me");
        activity.findViewById(R.id.new_chat).performClick();
        ShadowActivity.IntentForResult compose = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ComposeActivity.class.getName(), compose.intent.getComponent().getClassName());
        assertEquals(thing, compose.intent.getIntExtra("extra_thing_id", -1));
        assertEquals(IntentUtils.REQUEST_COMPOSE, compose.requestCode);

        server.call("POST", "things/" + thing + "/group_chat", other, "content", "new");
        shadowOf(activity).receiveResult(compose.intent, Activity.RESULT_OK, null);
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == 2 + 3);
        layout();
        assertEquals("new", cardText(1, R.id.card_message));
    }

    private void thingWithChats(int chats) throws Exception {
        other = server.token("other");
        thing = ((JSONObject) server.call("POST", "thing", other, "title", "cat")).getInt("id");
        for (int i = 0; i < chats; i++) {
            server.call("POST", "things/" + thing + "/group_chat", other, "content", "chat " + i);
        }
    }

    /** Opens the thing screen and waits for its cards (the header, the paging and the end footers besides). */
    private void open(int cards) throws Exception {
        Intent intent = new Intent(app, ThingActivity.class).putExtra("intent_key_thing_id", thing)
                .putExtra("intent_key_thing_name", "cat");
        activity = Robolectric.buildActivity(ThingActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.lst_chats);
        ServerRule.idleUntil(() -> {
            layout();
            return list.getAdapter().getCount() == cards + 3;
        });
    }

    private void layout() {
        list.measure(1000, 10000);
        list.layout(0, 0, 1000, 10000);
    }

    private String cardText(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private int chatId(int position) {
        return (Integer) list.getChildAt(position).getTag();
    }
}

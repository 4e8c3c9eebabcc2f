/*
 * Builds the shared starting state for the chat screen tests: a logged-in "me" session, a second
 * user known only by token and id, and a thing whose group chat that other user opened with the
 * message "first". The constructor has to run first, because every other instance method uses the
 * ids it records. storeChat and storeWhisper then put the chat or the whisper into the app's local
 * store. The static helpers open ConversationActivity, read the rows of its list and run
 * MessageService by hand, waiting through ServerRule.idleUntil so background work can finish
 * before anything is checked.
 */
package com.galdavio.ing.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.ConversationActivity;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.User;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.service.MessageService;
import com.talderex.volley.toolbox.Session;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The app logged in as "me" (stored as the first-login confirm screen stores it), another user
 * outside the app, and a thing with a group chat started by the other user.
 */
class ChatFixture {
    final ServerRule server;
    final Session me;
    final String other;
    final long otherId;
    final JSONObject thing, chat;
    final int chatId;

    ChatFixture(ServerRule server) throws Exception {
        this.server = server;
        me = server.logIn("me");
        // Stores the user record the server returns for "me", so the app has its own user, as
        // after the first login.
        User.of(server.call("GET", "user", me.accessToken).toString());
        other = server.token("other");
        // The other user's numeric id is read back from the server, because whispers and user
        // lookups are keyed by it.
        otherId = ((JSONObject) server.call("GET", "user", other)).getLong("id");
        thing = (JSONObject) server.call("POST", "thing", other, "title", "Tea");
        // Creating the group chat needs the thing's id and posts the opening message "first",
        // which is why "first" leads the expected rows in the tests.
        chat = (JSONObject) server.call("POST", "things/" + thing.getInt("id") + "/group_chat", other, "content", "first");
        chatId = chat.getInt("id");
    }

    /** The other user posts in the chat, or with a user id, in the whisper with that user. */
    JSONObject post(String content) throws Exception {
        return (JSONObject) server.call("POST", "group_chats/" + chatId + "/message", other, "content", content);
    }

    JSONObject whisper(long to, String content) throws Exception {
        return (JSONObject) server.call("POST", "whispers/message", other, "to_user_id", String.valueOf(to), "content", content);
    }

    /** Stores the chat as the chat lists do; joined, "me" has posted "mine" in it. */
    Chat storeChat(boolean joined) throws Exception {
        if (joined) {
            // Posting as "me" makes "me" a member on the server side; the local joined flag is set
            // separately below.
            server.call("POST", "group_chats/" + chatId + "/message", me.accessToken, "content", "mine");
        }
        Chat.of(chat.toString());
        // Chat.of finishes its store later, so the row is polled for before it is read back;
        // reading it at once could give null.
        ServerRule.idleUntil(() -> Chat.getById(chatId) != null);
        Chat stored = Chat.getById(chatId);
        // The stored flag is forced to match joined either way, whatever Chat.of took from the
        // JSON.
        stored.setJoined(joined);
        return stored;
    }

    /** Stores the whisper with the other user as the app makes it. */
    void storeWhisper() throws Exception {
        Whisper.of(server.call("POST", "whisper", me.accessToken, "to_user_id", "" + otherId).toString());
        // Waits for the same deferred store as storeChat, keyed by the other user's id.
        ServerRule.idleUntil(() -> Whisper.getByUserId(otherId, false) != null);
    }

    /**
     * Runs ConversationActivity through its full create, start and resume setup; the tests pass a
     * chat id with type 1 and the other user's id with type 0.
     */
    static ActivityController<ConversationActivity> open(long id, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("intent_key_id", id).putExtra("intent_key_chat_type", type);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup();
    }

    static ListView list(ActivityController<ConversationActivity> screen) {
        return (ListView) screen.get().findViewById(R.id.list_conversations);
    }

    /** The contents of the conversation's rows, "+" for a like. */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Message m = (Message) list.getAdapter().getItem(i);
            // Rows are joined with commas, so the opening message, then a like, then "a" give
            // "first,+,a".
            sb.append(sb.length() > 0 ? "," : "").append(m.action == 1 ? "+" : m.content);
        }
        return sb.toString();
    }

    static void waitRows(ListView list, String rows) throws Exception {
        // Compares the whole joined string on every check, so a missing, extra or reordered row
        // keeps it waiting until that exact sequence appears.
        ServerRule.idleUntil(() -> rows.equals(rows(list)));
    }

    /** Runs MessageService on the send the screen started, as the system would. */
    static void runSend() {
        // Takes the next service start the app recorded; under Robolectric a started service does
        // not run by itself, so without this call no send reaches the server.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds MessageService on that intent, creates it and delivers one start command with
        // flags 0 and start id 1.
        Robolectric.buildIntentService(MessageService.class, sent).create().startCommand(0, 1);
    }
}

/*
 * Drives ProfileActivity under Robolectric against ServerRule's fake server and checks what a
 * profile shows and where each tap leads. Each test logs in, seeds server data through
 * server.call, opens the screen from an intent, then waits with ServerRule.idleUntil until the
 * asynchronous loads land before asserting. Started activities are taken one at a time from the
 * application shadow through nextStarted, so every click that starts a screen must be followed by
 * exactly one read, in order. The helpers give the views real geometry and read the paged chat
 * list through the adapter that wraps it with headers and footers.
 */
package com.galdavio.ing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.model.User;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.view.AvatarView;
import com.galdavio.ing.view.ThingCollectionView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void avatarTapOpensAnotherUsersProfileWithTagsDistanceChatsAndTalk() throws Exception {
        // Only "me" is logged in; "her" just gets a token, so the profile opened below belongs to
        // another user and offers the talk button.
        server.logIn("me");
        String her = server.token("her");
        JSONObject herJson = (JSONObject) server.call("GET", "user", her);
        // Twelve things, each with one group chat, so the first page holds ten chats and the
        // second page, asserted at the end, holds the remaining two.
        for (int i = 0; i < 12; i++) {
            int thingId = ((JSONObject) server.call("POST", "thing", her, "title", "thing " + i)).getInt("id");
            server.call("POST", "things/" + thingId + "/group_chat", her, "content", "hi " + i,
                    "lng", "116.41", "lat", "39.91");
        }
        Location here = new Location("gps");
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        // Gives the app a position for the profile to measure her distance from; the test only
        // checks that the distance text ends in km.
        ThingsApp.getApp().lastKnownLocation = here;

        // The avatar sits on a throwaway Activity, and clicking it must start ProfileActivity;
        // that intent is then replayed to build the real screen.
        new AvatarView(Robolectric.buildActivity(Activity.class).create().get(), User.of(herJson.toString())).performClick();
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lst_chats);
        final ThingCollectionView tags = (ThingCollectionView) activity.findViewById(R.id.marked_things);
        // Chats and tags arrive asynchronously, so this waits for one full page of ten wrapped
        // chats and at least one tag child.
        ServerRule.idleUntil(() -> chats(list) == 10 && tags.getChildCount() > 0);

        assertEquals("her", text(activity, R.id.username));
        // Her gender was never set, so the gender view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.user_gender).getVisibility());
        assertTrue(text(activity, R.id.user_distance).endsWith("km"));

        // her marked things as tags, in two rows: later tags right of the one before, a new row below
        layOut(activity);
        // Distinct left,top pairs show that no two tags overlap, and distinct tops count the rows,
        // which must be exactly two.
        Set<String> places = new HashSet<String>();
        Set<Integer> rows = new HashSet<Integer>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            places.add(tags.getChildAt(i).getLeft() + "," + tags.getChildAt(i).getTop());
            rows.add(tags.getChildAt(i).getTop());
        }
        assertTrue(tags.getChildCount() > 2);
        assertEquals(tags.getChildCount(), places.size());
        assertEquals(2, rows.size());
        // The first tag is the newest thing, "thing 11", and tapping it opens that thing by name.
        tags.getChildAt(0).performClick();
        assertEquals("thing 11", nextStarted().getStringExtra("intent_key_thing_name"));

        activity.findViewById(R.id.avatar).performClick();
        Intent photo = nextStarted();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertNotNull(photo.getParcelableExtra("intent_key_images"));

        activity.findViewById(R.id.talk_to_her).performClick();
        Intent whisper = nextStarted();
        assertEquals(ConversationActivity.class.getName(), whisper.getComponent().getClassName());
        assertEquals(herJson.getLong("id"), whisper.getLongExtra("intent_key_id", -1));
        // A whisper to her uses chat type 0, while a group chat card below uses type 1.
        assertEquals(0, whisper.getIntExtra("intent_key_chat_type", -1));

        // The card at adapter position 1 is built directly and clicked; its tag holds an Integer
        // id, which the started chat must carry as a long.
        View card = list.getAdapter().getView(1, null, list);
        list.performItemClick(card, 1, 0);
        Intent chat = nextStarted();
        assertEquals(1, chat.getIntExtra("intent_key_chat_type", -1));
        assertEquals((long) (Integer) card.getTag(), chat.getLongExtra("intent_key_id", -1));

        // the end of the list asks for the next ten: two more, then no more
        list.setSelection(list.getCount() - 2);
        // After the list is scrolled near its end, a second layout pass lets it reach that end and
        // ask for the next page: 10 + 2 = 12, and then the footer text says there is no more
        // content.
        layOut(activity);
        ServerRule.idleUntil(() -> chats(list) == 12);
        assertEquals(activity.getString(R.string.no_more_content), lastFooter(list));
    }

    @Test
    public void ownProfileHasNoTalkShowsDoNothingAndItsMenuOpensSettingsAndLogsOut() throws Exception {
        // logIn returns the session, and its userId opens my own profile; the PUT with the app's
        // token sets gender "1", which the profile shows as male.
        long me = server.logIn("me").userId;
        server.call("PUT", "user", ThingsApp.getApp().getAuthenticator().accessToken, "gender", "1");
        final ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("intent_key_user_id", me)).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.lst_chats);
        // lastFooter stays null until the last adapter view is a TextView, so this waits until
        // paging has ended.
        ServerRule.idleUntil(() -> lastFooter(list) != null);

        assertEquals(activity.getString(R.string.do_nothing), lastFooter(list));
        assertEquals(activity.getString(R.string.gender_male), text(activity, R.id.user_gender));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_gender).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.talk_to_her).getVisibility());
        // Rotated, the screen keeps the one restored profile.
        ProfileActivity rotated = Robolectric.buildActivity(ProfileActivity.class, activity.getIntent()).setup().recreate().get();
        // Idling the main looper runs pending fragment work before counting; a single child shows
        // that recreation restored one profile fragment and did not add another.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) rotated.findViewById(R.id.fragment_container)).getChildCount());

        // MenuBuilder gives onCreateOptionsMenu a real menu to fill, so each item's visibility can
        // be read back.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_item_setting).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_more).isVisible());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_setting));
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Logout clears the app's authenticator, starts the main screen and finishes this one.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_logout));
        assertEquals(null, ThingsApp.getApp().getAuthenticator());
        assertEquals(MainAcitivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void muteBlocksAndUnblocksAnotherUserAndItsTitleFollows() throws Exception {
        String myToken = server.logIn("me").accessToken;
        final String her = server.token("her");
        final long herId = ((JSONObject) server.call("GET", "user", her)).getLong("id");
        final long me = ThingsApp.getApp().getCurrentUserId();
        // She sends me a whisper so that a conversation with her exists for the mute item to act
        // on.
        server.call("POST", "whispers/message", her, "to_user_id", String.valueOf(me), "content", "hi");
        // The one-argument call starts loading the conversation, and the two-argument form is then
        // polled until it returns it.
        Whisper.getByUserId(herId);
        ServerRule.idleUntil(() -> Whisper.getByUserId(herId, false) != null);

        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("intent_key_user_id", herId)).setup().get();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_item_setting).isVisible());
        // The mute title is read after onPrepareOptionsPanel, and the test calls it again after
        // each toggle to see the refreshed title.
        activity.onPrepareOptionsPanel(null, menu);
        assertEquals(activity.getString(R.string.block), menu.findItem(R.id.menu_item_mute).getTitle());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_mute));
        ServerRule.idleUntil(() -> activity.getString(R.string.operation_success).equals(ShadowToast.getTextOfLatestToast()));
        // While she is blocked, my query for messages with her returns none.
        assertEquals(0, ((JSONArray) server.call("GET", "whispers/messages", myToken, "to_user_id", String.valueOf(herId))).length());
        activity.onPrepareOptionsPanel(null, menu);
        assertEquals(activity.getString(R.string.unblock), menu.findItem(R.id.menu_item_mute).getTitle());

        // Resetting the toast makes the next wait see the unblock toast and not the earlier
        // success toast.
        ShadowToast.reset();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_mute));
        ServerRule.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // After unblocking, her one message is returned again.
        assertEquals(1, ((JSONArray) server.call("GET", "whispers/messages", myToken, "to_user_id", String.valueOf(herId))).length());
        activity.onPrepareOptionsPanel(null, menu);
        assertEquals(activity.getString(R.string.block), menu.findItem(R.id.menu_item_mute).getTitle());
    }

    /**
     * Measures the decor view at exactly 480x800 and lays it out from the origin, so child views
     * get real left and top values.
     */
    private static void layOut(ProfileActivity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    private static int chats(ListView list) {
        // Counts only the wrapped adapter, which leaves headers and footers out; it is 0 until the
        // list has an adapter.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** The text of the list's last footer, once paging ended; null before. */
    private static String lastFooter(ListView list) {
        if (list.getAdapter() == null) {
            return null;
        }
        // Builds the view at the last adapter position, which is a footer; only a TextView gives
        // text, and any other view gives null.
        View last = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted() {
        // Pops the next started intent from the application's queue, so repeated calls see
        // successive starts, and null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

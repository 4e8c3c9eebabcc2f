/*
 * Tests the screen for picking a thing to post in. With an empty query the list shows the user's
 * marked things under a title. A typed query replaces them with server results, and a pick or a
 * confirmed creation starts ComposeActivity for a result. open keeps the ActivityController so a
 * test can drive the screen to destroy. search and layout read the list that open stored, so open
 * must run first. Rows are laid out by hand so that child index matches adapter position.
 */
package com.galdavio.ing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.ComposeActivity;
import com.galdavio.ing.app.SelectThingActivity;
import com.galdavio.ing.model.Thing;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectThingFragmentTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the lifecycle can be advanced to destroy; set by open.
     */
    private ActivityController<SelectThingActivity> screen;
    private SelectThingActivity activity;
    private ListView list;

    @Test
    public void marksThenResultsAndAPickOpensCompose() throws Exception {
        server.logIn("me");
        String other = server.token("other");
        int cat = ((JSONObject) server.call("POST", "thing", other, "title", "cat")).getInt("id");
        int cab = ((JSONObject) server.call("POST", "thing", other, "title", "cab")).getInt("id");
        // The deleted thing is still found by the search below, so its row can be checked.
        server.call("DELETE", "things/" + cab, other);
        // The thing is stored and marked through Thing.Manager, not on the server, and the list
        // shown on opening lists it.
        Thing.Manager.update(Thing.of(cat, "cat", 0));
        Thing.Manager.setMarked(cat, true);

        open();
        layout();
        assertEquals(app.getString(R.string.my_marked_things), text(0));
        assertEquals("cat", text(1));
        // Rows are at least 48 dp tall; density turns dp into pixels, so at density 2 the row
        // needs at least 96 px.
        assertTrue(list.getChildAt(1).getHeight() >= 48 * app.getResources().getDisplayMetrics().density);
        // With only marked things, the create footer at position 2 exists but is invisible.
        assertEquals(View.INVISIBLE, list.getChildAt(2).getVisibility());
        shadowOf(list).performItemClick(1);
        assertCompose(cat);

        // " ca" finds "cat" and the deleted "cab": two results, plus the title and the footer.
        search(" ca", 2);
        assertEquals(app.getString(R.string.search_result), text(0));
        assertEquals("cat", text(1));
        // A deleted thing gets the deleted string in parentheses before its title, and its row is
        // disabled, so tapping it starts nothing.
        assertEquals("(" + app.getString(R.string.deleted) + ")cab", text(2));
        assertFalse(list.getChildAt(2).isEnabled());
        assertEquals(View.VISIBLE, list.getChildAt(3).getVisibility());
        shadowOf(list).performItemClick(2);
        assertNull(shadowOf(app).getNextStartedActivity());

        // Cleared before the answer to "c" arrives: the late answer leaves the marked list.
        ((EditText) activity.findViewById(R.id.search)).setText("c");
        // An empty query waits for 3 entries: the title, the one marked thing and the footer.
        search("", 1);
        // Waits until no search request is still out, so the answer for "c" has come back before
        // the list is checked.
        ServerRule.idleUntil(() -> !ServerRule.pending("search/thing"));
        layout();
        assertEquals(app.getString(R.string.my_marked_things), text(0));
        assertEquals("cat", text(1));
    }

    @Test
    public void creatingAThingConfirmsThenOpensComposeForIt() throws Exception {
        server.logIn("me");
        open();
        search("dog", 0);
        AlertDialog dialog = create();
        assertEquals(app.getString(R.string.create_thing_confirm, "dog"), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation leads to a request to the server; Compose is started for result only
        // after the answer, so the wait is on the activity's own record.
        ServerRule.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        JSONObject found = ((JSONObject) server.call("GET", "search/thing", null, "q", "dog"))
                .getJSONArray("things").getJSONObject(0);
        assertCompose(found.getInt("id"));
    }

    @Test
    public void needsLoginAndAShortNameButDigitsMayDo() throws Exception {
        // Without a login the screen finishes at once and opens AccountActivity.
        ActivityController<SelectThingActivity> anonymous = Robolectric.buildActivity(SelectThingActivity.class).setup();
        assertTrue(anonymous.get().isFinishing());
        assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        server.logIn("me");
        open();
        // Eight CJK characters count 16 and the "a" makes 17, which is too long.
        search("事物事物事物事物a", 0);
        assertEquals(app.getString(R.string.name_is_too_long), shadowOf(create()).getMessage());
        // Unlike on the search screen, an all-digit name reaches the confirm dialog here.
        search("12345", 0);
        assertEquals(app.getString(R.string.create_thing_confirm, "12345"), shadowOf(create()).getMessage());

        // A search that fails after the screen is gone changes nothing.
        server.server.stop();
        ((EditText) activity.findViewById(R.id.search)).setText("1234");
        // The screen is destroyed while the request for "1234" is still out, so its failure comes
        // back after the views are gone.
        screen.pause().stop().destroy();
        ServerRule.idleUntil(() -> !ServerRule.pending("search/thing"));
    }

    private AlertDialog create() {
        ShadowAlertDialog.reset();
        // The create button sits in the last child, the footer row.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.create_thing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertCompose(int thingId) {
        // Read from the activity's shadow, which records intents started for a result.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(thingId, next.getIntExtra("extra_thing_id", -1));
        // The default of true means a missing extra also fails the check.
        assertFalse(next.getBooleanExtra("intent_key_need_back", true));
    }

    private void open() {
        screen = Robolectric.buildActivity(SelectThingActivity.class).setup();
        activity = screen.get();
        list = (ListView) activity.findViewById(R.id.thing_searched);
    }

    /** Types the query and waits for the list to hold that many things. */
    private void search(String query, int things) throws Exception {
        ((EditText) activity.findViewById(R.id.search)).setText(query);
        // Plus 2 for the title row and the footer.
        ServerRule.idleUntil(() -> list.getAdapter().getCount() == things + 2);
        layout();
    }

    private void layout() {
        // UNSPECIFIED measure specs and a tall frame, so that every row gets a child view.
        list.measure(1000, 3000);
        list.layout(0, 0, 1000, 3000);
    }

    private String text(int position) {
        return ((TextView) list.getChildAt(position)).getText().toString();
    }
}

/*
 * Exercises the search screen. Typing in the action bar's search field queries the server and
 * fills the list with a notice header, the matching things and a create footer. Tapping a row
 * opens ThingActivity, and the create button either asks for confirmation or sends the user to log
 * in. input() builds the activity on first use, so every helper in a test shares one activity and
 * one list. search waits until the adapter holds the header, the results and the footer, then lays
 * the list out by hand so that getChildAt returns real rows. Dialogs are read through
 * ShadowAlertDialog after the main looper has run.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.SearchActivity;
import com.galdavio.ing.app.ThingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both stay null until input() first builds the screen.
     */
    private SearchActivity activity;
    private ListView list;

    @Test
    public void aKeyListsMatchingThingsAndATapOpensOne() throws Exception {
        // A second user creates the things, so the searches below find data the screen itself did
        // not make.
        String other = server.token("other");
        int cat = ((JSONObject) server.call("POST", "thing", other, "title", "cat")).getInt("id");
        server.call("POST", "things/" + cat + "/group_chat", other, "content", "meow");
        server.call("POST", "thing", other, "title", "catnip");

        // The spaces around the key are trimmed; two results plus header and footer make rows 0 to
        // 3: notice, "cat", "catnip" and the create footer.
        search("  cat ", 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(app.getString(R.string.related_thing), text(row(0), R.id.notice));
        assertEquals("cat", text(row(1), R.id.thing_name));
        assertEquals(app.getString(R.string.members, 1), text(row(1), R.id.thing_member_count));
        // The recent chat line ends with the latest chat's content. For "catnip", which has no
        // chats, it ends with the creation-success string instead.
        assertTrue(text(row(1), R.id.recent_group_chat).endsWith(" meow"));
        assertEquals("catnip", text(row(2), R.id.thing_name));
        assertTrue(text(row(2), R.id.recent_group_chat).endsWith(app.getString(R.string.create_thing_success)));
        // "cat" is exactly the trimmed key, so there is nothing to create.
        assertEquals(View.INVISIBLE, row(3).getVisibility());

        // Position 1 is the first result, because the header takes position 0.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ThingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(cat, next.getIntExtra("intent_key_thing_id", -1));

        // Enter submits the key once, not on both its key down and key up.
        input().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, ServerRule.count("search/thing"));
    }

    @Test
    public void theCreateFooterAndHeaderFollowTheResultsAndAnEmptyKeyHidesTheList() throws Exception {
        // "ca" finds "cat" but matches no title exactly, so the footer at row 2, after the header
        // and one result, is shown.
        server.call("POST", "thing", server.token("other"), "title", "cat");
        search("ca", 1);
        assertEquals(View.VISIBLE, row(2).getVisibility());
        // With no results the header carries the zero-result notice and the footer moves up to row
        // 1.
        search("dog", 0);
        assertEquals(app.getString(R.string.related_thing_zero_result), text(row(0), R.id.notice));
        assertEquals(View.VISIBLE, row(1).getVisibility());
        // A key of only spaces trims to empty and hides the whole list.
        input().setText(" ");
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    @Test
    public void creatingAThingConfirmsThenOpensIt() throws Exception {
        // Logging in first makes the create button lead to the confirm dialog instead of the
        // account screen.
        server.logIn("me");
        search("dog", 0);
        activity.findViewById(R.id.create_thing).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.create_thing_confirm, "dog"), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek leaves the intent in place for getNextStartedActivity below; the wait ends once
        // ThingActivity has been started after the server created the thing.
        ServerRule.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ThingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dog", next.getStringExtra("intent_key_thing_name"));
        // The id passed to ThingActivity must match the thing a fresh server search for "dog"
        // returns.
        JSONArray found = ((JSONObject) server.call("GET", "search/thing", null, "q", "dog")).getJSONArray("things");
        assertEquals(next.getIntExtra("intent_key_thing_id", -1), found.getJSONObject(0).getInt("id"));
    }

    @Test
    public void creatingNeedsLoginAShortNameAndNotOnlyDigits() throws Exception {
        // Still anonymous here, so create opens AccountActivity instead of a dialog.
        search("dog", 0);
        activity.findViewById(R.id.create_thing).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        server.logIn("me");
        // The same name is checked against two messages: "12345" is not rejected as too long but
        // is rejected as numeric.
        assertAlert("12345", app.getString(R.string.name_is_too_long), false);
        assertAlert("12345", app.getString(R.string.name_cannot_be_numeric), true);
        // A CJK character counts two: eight make 16, which is allowed, one more letter is not.
        assertAlert("事物事物事物事物a", app.getString(R.string.name_is_too_long), true);
        assertAlert("事物事物事物事物", app.getString(R.string.create_thing_confirm, "事物事物事物事物"), true);
    }

    /**
     * Checks that creating the typed name shows a dialog whose message equals message exactly when
     * expected is true. The recorded dialogs are reset first so that an earlier dialog cannot be
     * read, and no activity may have started.
     */
    private void assertAlert(String name, String message, boolean expected) {
        ShadowAlertDialog.reset();
        input().setText(name);
        activity.findViewById(R.id.create_thing).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(expected, message.equals(shadowOf(dialog).getMessage()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private AlertDialog latestDialog() {
        // Runs the main looper so that a dialog shown from a posted task exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private EditText input() {
        // Builds and sets up the activity only once; later calls reuse it and its list.
        if (activity == null) {
            activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
            list = (ListView) activity.findViewById(R.id.thing_explored);
        }
        // The search field is looked up inside the action bar's custom view rather than in the
        // activity's content.
        return (EditText) activity.getSupportActionBar().getCustomView().findViewById(R.id.search_input);
    }

    /** Types the key in the action bar's search field and waits for that many results. */
    private void search(String key, int results) throws Exception {
        input().setText(key);
        // Waits for the single header and for results plus 2 adapter entries, the header and the
        // footer; search("cat", 2) waits for a count of 4.
        ServerRule.idleUntil(() -> list.getHeaderViewsCount() == 1 && list.getAdapter().getCount() == results + 2);
        // Raw 1000 and 3000 carry no mode bits, so as MeasureSpecs they are UNSPECIFIED. The tall
        // layout gives every row a child view, so getChildAt can reach each position.
        list.measure(1000, 3000);
        list.layout(0, 0, 1000, 3000);
    }

    private View row(int position) {
        // Child index equals adapter position only because the list is laid out from the top with
        // room for every row.
        return list.getChildAt(position);
    }

    private static String text(View parent, int id) {
        // The header row may itself be the TextView, so its id is checked before looking inside
        // it.
        View view = parent.getId() == id ? parent : parent.findViewById(id);
        return ((TextView) view).getText().toString();
    }
}

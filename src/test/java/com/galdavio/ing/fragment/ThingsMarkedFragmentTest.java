/*
 * Drives the main screen's marked-things list under Robolectric against the test server from
 * ServerRule: marks are made on the server or in Thing.Manager, the activity is built, and each
 * check waits for the list to reach an expected item count before reading rows. open, pull,
 * waitFor and name share the main and list fields, so open must run before the others. The list
 * always carries one title header before the marked rows and one or two footers after them, which
 * fixes both the counts waitFor waits for and the positions name reads.
 */
package com.galdavio.ing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.SearchActivity;
import com.galdavio.ing.app.ThingActivity;
import com.galdavio.ing.model.Thing;
import com.talderex.volley.toolbox.Session;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThingsMarkedFragmentTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Session of the viewing user; other is a second user's token, and every thing these tests
     * create belongs to that user.
     */
    private Session me;
    private String other;
    private ActivityController<MainAcitivity> main;
    private ListView list;

    @Test
    public void theMarksComeFromTheServerWithHotThingsAndATapOpensOne() throws Exception {
        me = server.logIn("me");
        other = server.token("other");
        int cat = thing("cat");
        int dog = thing("dog");
        // Only cat is marked by me; dog's mark by the other user must not reach my list, so open
        // waits for exactly one mark.
        server.call("POST", "user/thing/" + cat, me.accessToken);
        server.call("POST", "user/thing/" + dog, other);

        open(1);
        ListView hot = (ListView) main.get().findViewById(R.id.hot_things);
        ServerRule.idleUntil(() -> hot.getAdapter() != null);
        // Both created things show in the hot list, whichever user marked them.
        assertEquals(2, hot.getAdapter().getCount());
        assertEquals(View.VISIBLE, hot.getVisibility());
        // Position 0 is the title header, so the first marked row sits at position 1.
        assertEquals("cat", name(1));
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ThingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(cat, next.getIntExtra("intent_key_thing_id", -1));

        main.get().findViewById(R.id.add_thing).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.get().findViewById(R.id.find_more_things).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Marking dog on the server changes nothing on screen until a pull-to-refresh fetches it,
        // hence the wait for two.
        server.call("POST", "user/thing/" + dog, me.accessToken);
        pull(2);
    }

    @Test
    public void storedMarksComeLatestFirstAndTheNotFoundFooterShowsWhenNoneIsLeft() throws Exception {
        me = server.logIn("me");
        other = server.token("other");
        int old = thing("old");
        int young = thing("young");
        server.call("POST", "user/thing/" + old, me.accessToken);
        server.call("POST", "user/thing/" + young, me.accessToken);
        // Stored marks are ordered by their order time, so young at 2000 must come before old at
        // 1000, though old was marked first on the server.
        mark(old, 1000);
        mark(young, 2000);

        open(2);
        // The stored titles show first; the server's sync then replaces them.
        ServerRule.idleUntil(() -> !ServerRule.pending("/users/"));
        // mark stored the titles as t plus the id, so only the server's titles young and old show
        // that the sync replaced them.
        waitFor(2);
        assertEquals("young", name(1));
        assertEquals("old", name(2));

        server.call("DELETE", "user/thing/" + old, me.accessToken);
        server.call("DELETE", "user/thing/" + young, me.accessToken);
        // With no marks left the list has two footers; the second, at position 2 after the header
        // and the first footer, holds the not-found text.
        pull(0);
        assertEquals(app.getString(R.string.no_marked_things), name(2));

        // Marked here since (as compose does); a resume shows it without asking the server again.
        Thing.Manager.setMarked(old, true);
        main.pause().resume();
        waitFor(1);
        assertEquals("old", name(1));
    }

    @Test
    public void everyHotThingShowsAsAFullHeightRowAndATapOpensIt() throws Exception {
        me = server.logIn("me");
        other = server.token("other");
        // Titles 0 to 3 double as indexes into ids, so each tapped row can be checked whatever
        // order the hot list shows them in.
        int[] ids = {thing("0"), thing("1"), thing("2"), thing("3")};
        open(0);
        ListView hot = (ListView) main.get().findViewById(R.id.hot_things);
        ServerRule.idleUntil(() -> hot.getAdapter() != null);
        waitFor(0);
        assertEquals(4, hot.getChildCount());
        for (int i = 0; i < 4; i++) {
            View row = hot.getChildAt(i);
            // Each row must be at least 48 dp tall, which is 48 times the display density in
            // pixels: for example 48 px at density 1 or 96 px at density 2.
            assertTrue(row.getHeight() >= 48 * app.getResources().getDisplayMetrics().density);
            long t = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // A down and up pair at the list's horizontal middle, 10 px below the row's top,
                // sends the tap through the list's own hit testing rather than performItemClick.
                hot.dispatchTouchEvent(MotionEvent.obtain(t, t, action, hot.getWidth() / 2, row.getTop() + 10, 0));
            }
            // The start may follow the touch later, so wait until an activity is queued before
            // taking it.
            ServerRule.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
            String name = ((TextView) row.findViewById(R.id.thing_name)).getText().toString();
            assertEquals(ids[Integer.parseInt(name)], shadowOf(app).getNextStartedActivity().getIntExtra("intent_key_thing_id", -1));
        }
    }

    private int thing(String title) throws Exception {
        // Things are created by the other user, so whether they are marked is left to each test.
        return ((JSONObject) server.call("POST", "thing", other, "title", title)).getInt("id");
    }

    /**
     * Writes a thing straight into the local store as marked, titled t plus its id, with the order
     * time that fixes its place among stored marks.
     */
    private static void mark(int thingId, long time) {
        Thing.Manager.update(Thing.of(thingId, "t" + thingId, 1));
        Thing.Manager.setMarked(thingId, true);
        Thing.Manager.setOrderTime(thingId, time);
    }

    /** Opens the main screen and waits for that many marked things (the title header and footers besides). */
    private void open(int marked) throws Exception {
        main = Robolectric.buildActivity(MainAcitivity.class).setup();
        list = (ListView) main.get().findViewById(R.id.lst_things);
        waitFor(marked);
    }

    /** Pulls the list down from its top, past the refresh distance, and waits for that many marks. */
    private void pull(int marked) throws Exception {
        View layout = main.get().findViewById(R.id.pull_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, a move to 60, two moves to 10 plus the layout's height, then up there: a
        // drag of the layout's full height, for example from 10 to 810 on an 800 px layout.
        int[] ys = {10, 60, 10 + layout.getHeight(), 10 + layout.getHeight()};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
        }
        waitFor(marked);
    }

    private void waitFor(int marked) throws Exception {
        // The not-found footer stays only while nothing is marked.
        int footers = marked == 0 ? 2 : 1;
        // For example, 2 marks wait for 1 header + 2 rows + 1 footer = 4 items, and 0 marks for 1
        // + 0 + 2 = 3 items.
        ServerRule.idleUntil(() -> list.getFooterViewsCount() == footers
                && list.getAdapter().getCount() == 1 + marked + footers);
        // A layout pass on a 1000 by 3000 box turns the rows into child views, all fitting at
        // once, so name can reach any position through getChildAt.
        list.measure(1000, 3000);
        list.layout(0, 0, 1000, 3000);
    }

    private String name(int position) {
        View row = list.getChildAt(position);
        View name = row.findViewById(R.id.thing_name);
        // Marked rows hold a thing_name view; a footer has none and is read as a TextView itself,
        // which is how name(2) gets the not-found text.
        return ((TextView) (name != null ? name : row)).getText().toString();
    }
}

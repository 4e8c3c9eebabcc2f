/*
 * Tests ComposeActivity end to end against ServerRule's server. It covers sending text, a picked
 * or shot picture and the last known location; the length counter and the 140-character limit; the
 * topic, mention, camera and remove buttons; content shared from other apps; picking a thing for a
 * share after sign-in; and mentions that count as user ids. The helpers create things through the
 * API, open the screen through the app's own intents, type, take pictures, and read back the
 * posted message through the group_chats API.
 */
package com.galdavio.ing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.adapter.AutoCompleteAdapter;
import com.galdavio.ing.image.ImageChooser;
import com.galdavio.ing.image.ImageChooserActivity;
import com.galdavio.ing.image.ImageInfo;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.User;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.view.AutoCompleteViewExtend;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

    @Rule
    public final ServerRule server = new ServerRule();

    private static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A thing made on the server and fetched into the app's store as the app does. */
    private int thing(Session session, String title) throws Exception {
        // The result of Thing.getById is ignored; the call is made only for its effect. The loop
        // then waits until Thing.Manager.getById finds the thing, so screens opened next know it.
        final int id = ((JSONObject) server.call("POST", "thing", session.accessToken, "title", title)).getInt("id");
        Thing.getById(id);
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Thing.Manager.getById(id) != null;
            }
        });
        return id;
    }

    private static ComposeActivity compose(int thingId, boolean needBack) {
        // The screen is started from the intent IntentUtils really builds, taken off the
        // application's started queue, so that intent is tested too.
        IntentUtils.goCompose(RuntimeEnvironment.getApplication(), thingId, needBack);
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public static ComposeActivity start(Intent intent) {
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
        // setup() runs create, start and resume. The extra idle lets work posted to the main
        // looper run before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.compose_edittext)).setText(text);
        // setText replaces the whole text. Idling lets the work posted in reaction to the change
        // run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small real picture file, as a camera or gallery would leave. */
    public static Uri picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The image is 60 by 40 pixels, so tests can check the width the server reports back.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** Takes a picture with the camera the screen opened. */
    public static void shoot(Activity activity) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Only the low 16 bits of the request code are compared.
        assertEquals(261, camera.requestCode & 0xffff);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written where the screen asked the camera to save it, and the result carries
        // no data intent, so the screen has to read that path.
        picture(new File(output.getPath()));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    static void finished(final Activity activity) throws Exception {
        // Fails if the screen does not finish within ten seconds.
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static View publish(Activity activity) {
        return activity.findViewById(R.id.publish_chat);
    }

    private JSONObject firstMessage(Session session, int thingId) throws Exception {
        // Reads the thing's group chats over the API and returns the first chat's first message,
        // which holds the sent content, images and coordinates.
        JSONArray chats = (JSONArray) server.call("GET", "things/" + thingId + "/group_chats", session.accessToken);
        return chats.getJSONObject(0).getJSONObject("first_message");
    }

    @Test
    public void sendPostsTextPictureAndLocationMarksTheThingAndOpensIt() throws Exception {
        Session session = server.logIn("ann");
        final int id = thing(session, "跑步");
        Location location = new Location("lbs");
        location.setLongitude(116.25);
        location.setLatitude(39.5);
        // The server stores the location as [longitude, latitude], which is checked below as
        // 116.25 and then 39.5.
        ThingsApp.getApp().lastKnownLocation = location;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        final ComposeActivity activity = compose(id, false);
        // With the thing stored locally, the title names it. Compare the default title used for an
        // unknown thing in the next test.
        assertEquals(string(R.string.i_am_doing, "跑步"), activity.getSupportActionBar().getTitle());
        activity.findViewById(R.id.compose_action_picture).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(260, chooser.requestCode);
        Uri image = picture(new File(activity.getCacheDir(), "chosen.png"));
        // The result carries one ImageInfo under ImageChooser.EXTRA_RESULT, in the same form a
        // chooser result takes.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                ImageChooser.EXTRA_RESULT, new ArrayList<ImageInfo>(Arrays.asList(new ImageInfo(image.getPath(), image)))));
        type(activity, "晨跑五公里");
        publish(activity).performClick();
        finished(activity);

        // A finished send sets RESULT_OK and, because needBack is false, opens ThingActivity for
        // the same thing id.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ThingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getIntExtra("intent_key_thing_id", 0));
        JSONObject message = firstMessage(session, id);
        assertEquals("晨跑五公里", message.getString("content"));
        // 60 is the width of the file made by picture(), so the real image reached the server.
        assertEquals(60, message.getJSONArray("images").getJSONObject(0).getInt("width"));
        assertEquals(116.25, message.getJSONArray("coord").getDouble(0), 0);
        assertEquals(39.5, message.getJSONArray("coord").getDouble(1), 0);
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The local row must end up marked with an order time above 0. countOf() == 1 also
                // rules out a duplicate row for that id.
                return Thing.Manager.getDao().queryBuilder().where().eq(Thing.COLUMN_THING_ID, id)
                        .and().eq(Thing.COLUMN_IS_MARKED, 1).and().gt(Thing.COLUMN_ORDER_TIME, 0).countOf() == 1;
            }
        });
    }

    @Test
    public void counterSendButtonLengthLimitAndAFailedSend() throws Exception {
        server.logIn("ann");
        // Thing 9999 exists neither locally nor on the server, so the title falls back to
        // page_title_compose and every send fails.
        final ComposeActivity activity = compose(9999, true);
        assertEquals(string(R.string.page_title_compose), activity.getSupportActionBar().getTitle());
        TextView info = (TextView) activity.findViewById(R.id.compose_info_text);

        assertFalse(publish(activity).isEnabled());
        // performClick calls the listener even on a disabled view, so the empty-content toast
        // comes from the screen's own check.
        publish(activity).performClick();
        assertEquals(string(R.string.msg_compose_content_empty), ShadowToast.getTextOfLatestToast());
        // 130 characters plus two trailing spaces keeps the counter hidden, which shows that
        // trailing whitespace is not counted.
        type(activity, repeat(130) + "  ");
        assertTrue(publish(activity).isEnabled());
        assertEquals(View.INVISIBLE, info.getVisibility());
        type(activity, repeat(131));
        assertEquals(View.VISIBLE, info.getVisibility());
        // From 131 counted characters, the counter shows the length minus 140. So 131 gives -9 in
        // text_sub, and 141 gives 1 in red once past the limit.
        assertEquals("-9", info.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.text_sub), info.getCurrentTextColor());
        type(activity, repeat(141));
        assertEquals("1", info.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.red), info.getCurrentTextColor());

        type(activity, repeat(141));
        // Sending over the limit shows a dialog naming the limit 140 instead of posting.
        publish(activity).performClick();
        assertEquals(string(R.string.msg_compose_content_exceeded_format, 140),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // No such thing on the server: the error is shown, the screen stays and may send again.
        type(activity, repeat(139));
        // Two rounds show that a failed send leaves the screen usable for another try.
        for (int attempt = 0; attempt < 2; attempt++) {
            final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            publish(activity).performClick();
            ServerRule.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                    // ProgressDialog extends AlertDialog, so the progress dialog shown during the
                    // send is skipped, and only a new error dialog ends the wait.
                    return latest != before && !(latest instanceof ProgressDialog);
                }
            });
            assertFalse(activity.isFinishing());
        }
    }

    private static String repeat(int n) {
        // Creates n NUL characters and replaces each one, giving n copies of 字.
        return new String(new char[n]).replace('\0', '字');
    }

    @Test
    public void topicMentionCameraAndRemoveButtons() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComposeActivity activity = compose(thing(server.logIn("ann"), "画画"), true);
        EditText edit = (EditText) activity.findViewById(R.id.compose_edittext);

        type(activity, "今天");
        activity.findViewById(R.id.compose_action_topic).performClick();
        String topic = string(R.string.compose_topic_default);
        // The topic is inserted after a space. The selection covers it minus its first and last
        // characters, so typing replaces only the inner part.
        assertEquals("今天 " + topic, edit.getText().toString());
        assertEquals(topic.substring(1, topic.length() - 1),
                edit.getText().subSequence(edit.getSelectionStart(), edit.getSelectionEnd()).toString());
        activity.findViewById(R.id.compose_action_mention).performClick();
        assertEquals("今天 " + topic + " @", edit.getText().toString());

        type(activity, "");
        assertFalse(publish(activity).isEnabled());
        activity.findViewById(R.id.compose_action_camera).performClick();
        // With no text, a photo alone enables publish and hides the picture button; remove
        // reverses both.
        shoot(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView thumb = (ImageView) activity.findViewById(R.id.compose_image_thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertEquals(View.GONE, visibility(activity, R.id.compose_action_picture));
        assertTrue(publish(activity).isEnabled());

        activity.findViewById(R.id.compose_image_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, thumb.getVisibility());
        // Removing also clears the drawable, not just the thumbnail's visibility.
        assertNull(thumb.getDrawable());
        assertEquals(View.VISIBLE, visibility(activity, R.id.compose_action_picture));
        assertFalse(publish(activity).isEnabled());

        // Recreated while the camera is in front, the screen still gets the photo.
        ActivityController<ComposeActivity> screen = Robolectric.buildActivity(ComposeActivity.class, activity.getIntent()).setup();
        screen.get().findViewById(R.id.compose_action_camera).performClick();
        // recreate() replaces the instance after the camera was launched. The new instance must
        // still accept the result and show the photo.
        screen.recreate();
        shoot(screen.get());
        assertEquals(View.VISIBLE, visibility(screen.get(), R.id.compose_image_thumb));
    }

    @Test
    public void sharedLinkBecomesTheAttachmentAndSharedImageIsShown() throws Exception {
        server.logIn("ann");
        // A text share that is a bare URL becomes the attachment with the default title. It leaves
        // the text field empty and hides both picture buttons.
        Intent link = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://example.com/page");
        ComposeActivity activity = start(link);
        assertEquals(View.VISIBLE, visibility(activity, R.id.compose_attachment));
        assertEquals(string(R.string.compose_attachment_title),
                text(activity, R.id.compose_attachment_title));
        assertEquals("http://example.com/page",
                text(activity, R.id.compose_attachment_text));
        assertEquals("", text(activity, R.id.compose_edittext));
        assertEquals(View.GONE, visibility(activity, R.id.compose_action_camera));
        assertEquals(View.GONE, visibility(activity, R.id.compose_action_picture));

        // new Intent(link) copies the share. putExtra then either adds a subject, which becomes
        // the title, or replaces the text with a non-URL, which goes into the field instead of an
        // attachment.
        activity = start(new Intent(link).putExtra(Intent.EXTRA_SUBJECT, "一页"));
        assertEquals("一页", text(activity, R.id.compose_attachment_title));
        activity = start(new Intent(link).putExtra(Intent.EXTRA_TEXT, "看看这个"));
        assertEquals(View.GONE, visibility(activity, R.id.compose_attachment));
        assertEquals("看看这个", text(activity, R.id.compose_edittext));
        assertEquals(View.VISIBLE, visibility(activity, R.id.compose_action_camera));

        Uri image = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png"));
        // An image share appears as the thumbnail with its remove button, and the picture alone
        // enables publish.
        activity = start(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image));
        ImageView thumb = (ImageView) activity.findViewById(R.id.compose_image_thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertNotNull(thumb.getDrawable());
        assertEquals(View.VISIBLE, visibility(activity, R.id.compose_image_remove));
        assertTrue(publish(activity).isEnabled());
    }

    /** A share from another app, started as the system starts it. */
    private static SelectThingActivity share(Intent share) {
        // resolveActivity checks that the manifest routes this share intent to SelectThingActivity
        // before the test builds it directly.
        assertEquals(SelectThingActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(share, 0).activityInfo.name);
        return Robolectric.buildActivity(SelectThingActivity.class, share).setup().get();
    }

    @Test
    public void aSharedTextOrImageIsPostedToTheThingPickedAfterSignIn() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Sunset at the pier");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sunset.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // While signed out, the picker finishes at once and opens AccountActivity.
        assertTrue(share(text).isFinishing());
        assertEquals(AccountActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        Session session = server.logIn("ann");
        SelectThingActivity pick = share(image);
        // Pressing back on the picker finishes it without starting anything.
        pick.onBackPressed();
        assertTrue(pick.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String[] titles = {"pier", "sky"};
        Intent[] shares = {text, image};
        int[] ids = new int[2];
        for (int i = 0; i < 2; i++) {
            // Each round makes a fresh thing, searches for its title, and waits for three rows
            // with that thing at position 1, which it then taps.
            int id = ids[i] = ((JSONObject) server.call("POST", "thing", session.accessToken, "title", titles[i])).getInt("id");
            pick = share(shares[i]);
            ((EditText) pick.findViewById(R.id.search)).setText(titles[i]);
            ListView things = (ListView) pick.findViewById(R.id.thing_searched);
            ServerRule.idleUntil(() -> things.getAdapter().getCount() == 3 && ((Thing) things.getItemAtPosition(1)).id == id);
            shadowOf(things).performItemClick(1);
            // The pick starts ComposeActivity for a result. That screen is run here, and its
            // RESULT_OK is delivered back to the picker, which then finishes and opens the thing
            // page.
            ShadowActivity.IntentForResult next = shadowOf(pick).getNextStartedActivityForResult();
            ComposeActivity activity = start(next.intent);
            publish(activity).performClick();
            finished(activity);
            shadowOf(pick).receiveResult(next.intent, Activity.RESULT_OK, null);
            assertTrue(pick.isFinishing());

            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(id, page.getIntExtra("intent_key_thing_id", 0));
            ListView chats = (ListView) Robolectric.buildActivity(ThingActivity.class, page).setup().get()
                    .findViewById(R.id.lst_chats);
            ServerRule.idleUntil(() -> chats.getAdapter().getCount() == 1 + 3);
        }
        // The text share is posted as the content, and the 300x200 image arrives with its size.
        assertEquals("Sunset at the pier", firstMessage(session, ids[0]).getString("content"));
        JSONObject picture = firstMessage(session, ids[1]).getJSONArray("images").getJSONObject(0);
        assertEquals(300, picture.getInt("width"));
        assertEquals(200, picture.getInt("height"));
    }

    @Test
    public void aPickedMentionCountsAsTheUserIdUntilTheFieldIsCleared() throws Exception {
        Session session = server.logIn("ann");
        int id = thing(session, "散步");
        // Both users sign up outside the app. Their JSON from GET user is parsed with User.of and
        // put straight into the field's adapter.
        User zoe = User.of(server.call("GET", "user", server.token("zoe_the_long_named_walker")).toString());
        User bob = User.of(server.call("GET", "user", server.token("bob")).toString());
        final ComposeActivity activity = compose(id, true);
        final AutoCompleteViewExtend edit = (AutoCompleteViewExtend) activity.findViewById(R.id.compose_edittext);
        ((AutoCompleteAdapter) edit.getAdapter()).addAll(Arrays.asList(zoe, bob));

        edit.append("早");
        activity.findViewById(R.id.compose_action_mention).performClick();
        // Typing long after the @ filters the adapter down to the one user whose name contains it.
        edit.append("long");
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.getAdapter().getCount() == 1;
            }
        });
        // Robolectric's window stays GONE, so the drop-down is opened as the filter opens it on a device.
        edit.showDropDown();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(0);
        // Picking a user inserts the name and a space. getReplacedText returns the same text with
        // the user id in place of the name and without the trailing space.
        assertEquals("早 @zoe_the_long_named_walker ", edit.getText().toString());
        assertEquals("早 @" + zoe.id, edit.getReplacedText());

        // The shown text is 3 + 25 + 1 + 120 = 149 characters, over 140, yet it still sends. The
        // limit counts the replaced text, which is 124 characters plus the digits of the id.
        edit.append(repeat(120));
        final String text = edit.getText().toString();
        publish(activity).performClick();
        finished(activity);
        // The server receives the shown text with the name. Because needBack is true, no thing
        // page opens afterwards.
        assertEquals(text, firstMessage(session, id).getString("content"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Clearing and retyping the same text drops the mention's link, so the replaced text is
        // just the trimmed shown text.
        type(activity, "");
        type(activity, text);
        assertEquals(text.trim(), edit.getReplacedText());
    }
}

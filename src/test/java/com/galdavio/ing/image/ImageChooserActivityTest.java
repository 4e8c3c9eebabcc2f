/*
 * Runs the image chooser on a fake media store: MediaProvider answers MediaStore queries from an
 * in-memory SQLite table, and setUp registers it and adds two pictures whose rows and readable
 * content the chooser lists. open builds the chooser from an intent and waits for both cells; tap,
 * next and result then drive and read it. Each test starts the chooser from a plain caller
 * activity, either for a result or to go on to ComposeActivity, and checks the one-picture limit,
 * the order, and what leaves the screen.
 */
package com.galdavio.ing.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.ComposeActivity;
import com.galdavio.ing.app.ComposeActivityTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ImageChooserActivityTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /** The device's media store: its image rows, answered as MediaStore answers them. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) gives an in-memory database, so the rows live only as
            // long as this provider and setUp fills them again for each test.
            db = SQLiteDatabase.create(null);
            // Only the columns image() fills get values; the others, such as bucket_id, stay null.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mini_thumb_magic INTEGER,"
                    + " _size INTEGER, mime_type TEXT, _data TEXT, bucket_display_name TEXT, bucket_id TEXT,"
                    + " date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every uri reaches the one table, and the chooser's projection, selection and order
            // go straight to SQLite, so the chooser's own sort decides which picture comes first.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given uri, so the first picture's uri ends in 1
            // and the second's in 2, and these are the uris the chooser later reports.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
        }

        /**
         * Type, delete and update answer null or 0; these tests only query and insert.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Uri older;
    private Uri newer;

    @Before
    public void setUp() throws Exception {
        // Binding the provider to MediaStore.AUTHORITY routes every MediaStore uri the resolver
        // gets to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // older is added at 100 and newer at 200, the reverse of the order the grid must show.
        older = image("older", 100);
        newer = image("newer", 200);
    }

    /** A picture on the device: its file, its media store row, and its content read through the resolver. */
    private static Uri image(String name, long added) throws Exception {
        // The picture is written into the cache dir as name.png, and the File is rebuilt from the
        // returned path for the row and the stream supplier.
        final File file = new File(ComposeActivityTest.picture(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                name + ".png")).getPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The size is read after the file is written, so the row matches its content.
        values.put(MediaStore.Images.Media.SIZE, file.length());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Opening an input stream on the uri returns a fresh FileInputStream on the file each
        // time; a missing file becomes an IllegalStateException because get cannot throw a checked
        // exception.
        shadowOf(resolver).registerInputStreamSupplier(uri, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return uri;
    }

    private static ImageChooserActivity open(Intent intent) throws Exception {
        ImageChooserActivity activity = Robolectric.buildActivity(ImageChooserActivity.class, intent).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridview);
        // The grid fills from the provider after setup, so wait until both pictures are counted.
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 2;
            }
        });
        return activity;
    }

    /** A tap on a grid cell, after the pause the grid wants between taps. */
    private static void tap(Activity activity, int position) {
        // Moving the clock 600 ms first keeps consecutive taps apart; the idle afterwards runs
        // whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf((GridView) activity.findViewById(R.id.gridview)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next button, built anew with the menu on each change. */
    private static TextView next(Activity activity) {
        return (TextView) activity.findViewById(R.id.menu_next_btn);
    }

    private static ImageChooserActivity openForResult() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The label passed here becomes the next button's text, as the first test checks.
        ImageChooser.showImageChooserWithResult(caller, 260, "完成");
        // The chooser is built from the intent the caller started for a result, so its result can
        // be read back from the chooser itself.
        return open(shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    private static List<ImageInfo> result(Activity activity) {
        // result holds only once next has finished the chooser with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return ImageChooser.getImageChooserData(shadowOf(activity).getResultIntent());
    }

    @Test
    public void newestFirstOneSelectionAtMostAndNextReturnsIt() throws Exception {
        ImageChooserActivity activity = openForResult();
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertEquals("完成", next(activity).getText().toString());
        // The grid's items are cursor rows; newer, added at 200, sits first and older second.
        assertEquals(newer, ImageChooser.convertToImageInfo((Cursor) grid.getItemAtPosition(0)).uri);
        assertEquals(older, ImageChooser.convertToImageInfo((Cursor) grid.getItemAtPosition(1)).uri);
        // With nothing chosen, next is disabled.
        assertFalse(next(activity).isEnabled());

        tap(activity, 1);
        assertTrue(next(activity).isEnabled());
        assertEquals(activity.getString(R.string.image_chooser_title_format, 1),
                activity.getSupportActionBar().getTitle());
        // The limit is one: a second pick is refused with the full toast and leaves the choice as
        // it was.
        tap(activity, 0);
        assertEquals(activity.getString(R.string.msg_image_chooser_full_format, 1), ShadowToast.getTextOfLatestToast());
        // Tapping the chosen cell again clears it and disables next; the last tap then picks
        // newer, which alone comes back.
        tap(activity, 1);
        assertFalse(next(activity).isEnabled());
        tap(activity, 0);

        next(activity).performClick();
        List<ImageInfo> chosen = result(activity);
        assertEquals(1, chosen.size());
        assertEquals(newer, chosen.get(0).uri);
    }

    @Test
    public void nextOpensComposeWithTheChoice() throws Exception {
        // The compose screen started below runs with a user logged in.
        server.logIn("ann");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The text and thing id 5 passed here must reach ComposeActivity unchanged.
        ImageChooser.showImageChooser(caller, "看这张", 5);
        // Without a result request the chooser is opened from the plain started intent.
        ImageChooserActivity activity = open(shadowOf(caller).getNextStartedActivity());
        tap(activity, 1);
        next(activity).performClick();
        assertTrue(activity.isFinishing());

        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(5, compose.getIntExtra("extra_thing_id", 0));
        ComposeActivity screen = ComposeActivityTest.start(compose);
        // The chosen picture shows as the compose thumbnail and the text fills the edit box.
        assertNotNull(((ImageView) screen.findViewById(R.id.compose_image_thumb)).getDrawable());
        assertEquals("看这张", ((TextView) screen.findViewById(R.id.compose_edittext)).getText().toString());
    }

    @Test
    public void aCameraShotBecomesTheOnlySelectionAndMovesOn() throws Exception {
        ImageChooserActivity activity = openForResult();
        // A grid picture is chosen before the camera is used, and the shot must replace it.
        tap(activity, 0);
        activity.findViewById(R.id.camera).performClick();
        // After the shot the chooser finishes on its own, with the shot alone as its result.
        ComposeActivityTest.shoot(activity);

        List<ImageInfo> chosen = result(activity);
        assertEquals(1, chosen.size());
        // A camera shot comes back as a file uri, unlike the content uris of grid pictures.
        assertEquals("file", chosen.get(0).uri.getScheme());
        // The shot is announced to the media scanner by a broadcast that carries the same uri.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(chosen.get(0).uri, scan.getData());
    }
}

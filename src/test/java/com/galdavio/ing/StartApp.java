/*
 * Runs the app as a walkthrough. It starts WelcomeActivity with Robolectric against the
 * ServerRule's server, and for each screen prints its visible view tree and writes a PNG named by
 * step and class into target/screens. follow() finds the screen the current one opens. When
 * nothing opens by itself, it pages a guide pager to its end and taps its start button. The walk
 * ends when no screen follows.
 */
package com.galdavio.ing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdavio.ing.app.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start command (see README): runs the app under Robolectric against the server stand-in,
 * from WelcomeActivity through the screens it opens, printing each screen's views and saving a
 * PNG of each in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The loop ends when follow() returns null. The next screen is built from the class its
        // intent names and receives that intent, as a started activity would.
        for (int step = 1; activity != null; step++) {
            // Files are named step-Class, so the first one is 1-WelcomeActivity.png.
            String name = step + "-" + activity.getClass().getSimpleName();
            System.out.println("== " + name + " (" + server.base + ")");
            View root = activity.getWindow().getDecorView();
            ServerRule.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return true;
                }
            });
            print(root, "");
            save(root, new File(dir, name + ".png"));
            Intent next = follow(activity);
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
    }

    /** Waits for the screen to open the next one; on a pager with no way on, pages to its end and taps. */
    private static Intent follow(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        Callable<Boolean> opened = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        };
        // Polls for up to three seconds, advancing the looper 100 ms per poll without real sleeps.
        // Reading an intent consumes it from the application's started queue.
        long deadline = System.currentTimeMillis() + 3000;
        while (!opened.call() && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View start = activity.findViewById(R.id.guide_start);
        if (next[0] == null && start != null) {
            ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_pager);
            // Paging starts at 1 because the pager already shows page 0. Each move is followed by
            // idle() so that the work it posts runs before the next move.
            for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            start.performClick();
            // Records whatever the tap started. That may be null, which ends the walk.
            opened.call();
        }
        return next[0];
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids with a nonzero top byte, the package part of a resource id, are named. Ids from
        // View.generateViewId stay below that and have no resource entry to look up.
        String id = view.getId() > 0 && (view.getId() >>> 24) != 0
                ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        // Bitmap.createBitmap rejects zero sizes, so a root that was never measured gives a 1x1
        // image. PNG ignores the quality argument.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("   saved " + file);
    }
}

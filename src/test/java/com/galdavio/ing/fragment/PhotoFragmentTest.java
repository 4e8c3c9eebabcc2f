/*
 * Checks that the photo screen keeps its smaller image in the thumb view until the large image has
 * arrived, then hides it, and that the smaller image stays when the large one cannot be loaded.
 * show starts PhotoActivity through IntentUtils.showPhoto and builds the activity from the intent
 * the application recorded, so the screen receives the same extras the app would send. The rule's
 * server supplies the user whose avatar URLs are shown. Views are polled through
 * ServerRule.idleUntil until an image has landed in them.
 */
package com.galdavio.ing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.app.PhotoActivity;
import com.galdavio.ing.model.Images;
import com.galdavio.ing.model.User;
import com.galdavio.ing.utils.ImageUtils;
import com.galdavio.ing.utils.IntentUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhotoFragmentTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /**
     * Takes the intent that showPhoto started instead of building one by hand;
     * getNextStartedActivity also removes it, so each call uses up exactly one started intent.
     */
    private static Activity show(Images images) {
        IntentUtils.showPhoto(RuntimeEnvironment.getApplication(), images);
        return Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    private static void idleUntilShown(final ImageView view) throws Exception {
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null drawable is the only sign the test uses that an image was set on the
                // view.
                return view.getDrawable() != null;
            }
        });
    }

    @Test
    public void theMediumShowsUntilTheLargeArrives() throws Exception {
        // The avatar comes from the server's user JSON for the token of "ann", so its image URLs
        // point at the rule's server.
        Images avatar = User.of(server.call("GET", "user", server.token("ann")).toString()).getAvatar();
        Activity activity = show(avatar);
        ImageView photo = (ImageView) activity.findViewById(R.id.photo);
        ImageView thumb = (ImageView) activity.findViewById(R.id.thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertNull(photo.getDrawable());
        idleUntilShown(photo);
        assertEquals(View.INVISIBLE, thumb.getVisibility());

        // Points the large image at a URL whose load the test then waits to see fail.
        avatar.large = server.base + "/images/999/large";
        activity = show(avatar);
        photo = (ImageView) activity.findViewById(R.id.photo);
        thumb = (ImageView) activity.findViewById(R.id.thumb);
        // A one-element array lets the anonymous listener set a flag that the method reads, since
        // captured locals must stay effectively final.
        final boolean[] failed = new boolean[1];
        // A separate request for the same URL, made through ImageUtils' loader, gives the test its
        // own error callback for telling when a load of that URL has failed.
        ImageUtils.getLoader().get(avatar.large, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                failed[0] = true;
            }
        });
        ServerRule.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed[0];
            }
        });
        // After the failure the thumb must still receive an image while the photo view stays
        // empty.
        idleUntilShown(thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertNull(photo.getDrawable());

        // Photos shown through getInstance, as pager pages would be, are fragments of their own.
        FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
        // Two more fragments are added with the activity's extras; together with the one the
        // activity already holds the manager counts 3, which shows that each getInstance call
        // returns a new fragment.
        for (int page = 0; page < 2; page++) {
            PhotoFragment fragment = PhotoFragment.getInstance();
            fragment.setArguments(activity.getIntent().getExtras());
            fragments.beginTransaction().add(R.id.fragment_container, fragment).commitNow();
        }
        assertEquals(3, fragments.getFragments().size());
    }
}

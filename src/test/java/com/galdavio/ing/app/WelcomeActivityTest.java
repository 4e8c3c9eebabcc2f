/*
 * Checks the first-run path: WelcomeActivity starts GuideActivity, finishing the guide records
 * that the guide was shown and opens the main screen, and a second launch goes straight to main.
 * launchWelcome builds the welcome screen and then advances the main looper so its delayed start
 * fires.
 */
package com.galdavio.ing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.galdavio.ing.R;
import com.galdavio.ing.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void firstRunGoesThroughGuideToMainThenStraightToMain() {
        Intent guide = launchWelcome();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.guide_pager);
        // Jumps to the last page, where the start button is used, and idles so the page change
        // settles before the click.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.guide_start).performClick();
        assertEquals(MainAcitivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(PreferenceUtils.getGuideShown());

        assertEquals(MainAcitivity.class.getName(), launchWelcome().getComponent().getClassName());
    }

    private static Intent launchWelcome() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // The welcome screen starts its next activity after a delay, so one second of looper time
        // is run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return nextStarted();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

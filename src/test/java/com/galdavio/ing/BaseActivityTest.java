/*
 * Checks that screens which need a login close and open AccountActivity when nobody is signed in.
 * MainAcitivity stays open and sends only its me menu item to login. No ServerRule is used here,
 * so the test relies on no session being present when it runs.
 */
package com.galdavio.ing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.SelectThingActivity;
import com.galdavio.ing.app.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void screensThatNeedLoginSendAnAnonymousUserToLogin() {
        assertSentToLogin(Robolectric.buildActivity(SettingActivity.class).setup().get());
        assertSentToLogin(Robolectric.buildActivity(SelectThingActivity.class).setup().get());

        MainAcitivity main = Robolectric.buildActivity(MainAcitivity.class).setup().get();
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.menu_item_me);
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static void assertSentToLogin(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Each call takes the next started intent off the application's queue, so the checks must
     * follow the order in which the screens started their intents.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

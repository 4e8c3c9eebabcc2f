/*
 * Tests the settings screen in its two modes. In the normal mode, backing out sends the changed
 * profile fields and then closes the screen. In the first-login confirm mode, the save button must
 * succeed before the user is marked confirmed and sent to the main screen. open builds either mode
 * and waits until the username field has been filled, so each test starts from a loaded profile.
 * Changes are checked by reading the user JSON from the server before and after. The image
 * chooser's result is fed back through the shadow activity.
 */
package com.galdavio.ing.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.galdavio.ing.R;
import com.galdavio.ing.ServerRule;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.app.AccountActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.SettingActivity;
import com.galdavio.ing.image.ImageChooser;
import com.galdavio.ing.image.ImageChooserActivity;
import com.galdavio.ing.image.ImageInfo;
import com.galdavio.ing.utils.IntentUtils;
import com.galdavio.ing.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void settingsSendOnlyWhatChangedOnLeavingAndStorePushAtOnce() throws Exception {
        // The session's access token is used to read the user as the server holds it.
        String token = server.logIn("me").accessToken;
        JSONObject before = (JSONObject) server.call("GET", "user", token);
        final SettingActivity activity = open(true);
        // The normal mode has no save button; backing out is what sends the changes.
        assertEquals(View.GONE, activity.findViewById(R.id.save_setting).getVisibility());

        activity.findViewById(R.id.about).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The about dialog's title is the app name and its message includes the version name.
        assertEquals(activity.getString(R.string.app_name), shadowOf(about).getTitle());
        assertTrue(shadowOf(about).getMessage().toString().contains(ThingsApp.getVersionName()));

        EditText name = (EditText) activity.findViewById(R.id.username);
        // A name that is too long shows a toast on back and keeps the screen open, so nothing is
        // sent.
        name.setText("a name far too long");
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.name_is_too_long), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        name.setText("newname");
        ((CheckBox) activity.findViewById(R.id.accept_push_message)).setChecked(false);
        activity.onBackPressed();
        // The push choice is stored as soon as back is pressed, before any server answer.
        assertFalse(PreferenceUtils.getPushNotification());
        // The success toast follows the server's answer, and the screen is finishing only after
        // it.
        ServerRule.idleUntil(() -> activity.getString(R.string.update_profile_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
        JSONObject after = (JSONObject) server.call("GET", "user", token);
        assertEquals("newname", after.getString("name"));
        assertEquals(2, after.getInt("gender"));
        // Equal images show that the avatar, which was not touched, was left as it was.
        assertEquals(before.get("images").toString(), after.get("images").toString());
    }

    @Test
    public void avatarFromTheImageChooserIsSentAndLogoutSignsOut() throws Exception {
        String token = server.logIn("me").accessToken;
        JSONObject before = (JSONObject) server.call("GET", "user", token);
        final SettingActivity activity = open(true);

        activity.findViewById(R.id.avatar).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // The support library puts the fragment's index in the upper 16 bits of a request code
        // started from a fragment, so only the lower 16 bits are compared.
        assertEquals(ImageChooser.REQUEST_CHOOSE, chooser.requestCode & 0xffff);
        // A real 40 by 40 PNG in the cache directory gives the avatar upload a file that can be
        // decoded.
        File picture = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ImageInfo info = new ImageInfo();
        info.uri = Uri.fromFile(picture);
        ArrayList<ImageInfo> picked = new ArrayList<ImageInfo>();
        picked.add(info);
        // The chooser's answer: RESULT_OK for the same intent, with a one-item ImageInfo list
        // under EXTRA_RESULT.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(ImageChooser.EXTRA_RESULT, picked));
        activity.onBackPressed();
        ServerRule.idleUntil(() -> activity.getString(R.string.update_profile_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject after = (JSONObject) server.call("GET", "user", token);
        // The avatar changed on the server while the name stayed "me".
        assertNotEquals(before.get("images").toString(), after.get("images").toString());
        assertEquals("me", after.getString("name"));

        // A new settings screen is opened for logout, which clears the authenticator, starts
        // AccountActivity and finishes.
        SettingActivity again = open(true);
        again.findViewById(R.id.logout).performClick();
        assertNull(ThingsApp.getApp().getAuthenticator());
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void firstLoginConfirmSavesAsCanConfirmAllowsAndOpensMain() throws Exception {
        String token = server.logIn("me").accessToken;
        // The confirm flag is stored per user, so the current user's id is needed to read it.
        long me = ThingsApp.getApp().getCurrentUserId();
        final SettingActivity activity = open(false);
        // Confirm mode hides logout, the push settings and about, and shows the save button.
        assertEquals(View.GONE, activity.findViewById(R.id.logout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.push_config_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.about).getVisibility());
        View save = activity.findViewById(R.id.save_setting);
        assertEquals(View.VISIBLE, save.getVisibility());

        // gender unknown: save waits for one; a changed name must not be empty
        assertFalse(save.isEnabled());
        ((RadioGroup) activity.findViewById(R.id.user_gender)).check(R.id.radio_gender_female);
        // Choosing a gender enables save, and emptying the changed name disables it again.
        assertTrue(save.isEnabled());
        EditText name = (EditText) activity.findViewById(R.id.username);
        name.setText("");
        assertFalse(save.isEnabled());
        name.setText("a name far too long");
        save.performClick();
        // A name that is too long is refused with a toast, and the user is not marked confirmed.
        assertEquals(activity.getString(R.string.name_is_too_long), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceUtils.getUserConfirm(me));

        name.setText("she");
        save.performClick();
        // The screen finishes only after the server has accepted the profile.
        ServerRule.idleUntil(() -> activity.isFinishing());
        assertTrue(PreferenceUtils.getUserConfirm(me));
        assertEquals(MainAcitivity.class.getName(), nextStarted().getComponent().getClassName());
        JSONObject after = (JSONObject) server.call("GET", "user", token);
        assertEquals("she", after.getString("name"));
        // The female choice arrives on the server as gender 0.
        assertEquals(0, after.getInt("gender"));
    }

    /**
     * With settings true a plain intent opens the normal mode. Otherwise the intent that
     * IntentUtils.goConfirm starts is taken from the application, so the screen opens in confirm
     * mode with that intent's extras. The wait on a non-empty name keeps test edits from starting
     * before the profile has been loaded.
     */
    private static SettingActivity open(boolean settings) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        if (!settings) {
            IntentUtils.goConfirm(RuntimeEnvironment.getApplication());
            intent = nextStarted();
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        final EditText name = (EditText) activity.findViewById(R.id.username);
        ServerRule.idleUntil(() -> name.getText().length() > 0);
        return activity;
    }

    private static Intent nextStarted() {
        // Removes and returns the next intent started from the application; each call uses up one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}

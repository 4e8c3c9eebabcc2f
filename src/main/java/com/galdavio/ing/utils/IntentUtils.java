/*
 * Builds the intent for each screen with the extra keys that screen reads, and starts it. Most
 * calls go through start, which makes the launch work from any context; goRegister and goCompose
 * use startActivityForResult so the calling activity gets a result, getImage hands off to
 * ImageChooser, and goAbout shows a dialog instead of a screen. The string keys are shared with
 * the target activities, so renaming one means renaming it on both sides.
 */
package com.galdavio.ing.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.app.ComposeActivity;
import com.galdavio.ing.app.ConversationActivity;
import com.galdavio.ing.app.GuideActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.PhotoActivity;
import com.galdavio.ing.app.RegisterActivity;
import com.galdavio.ing.app.SearchActivity;
import com.galdavio.ing.app.SettingActivity;
import com.galdavio.ing.app.ThingActivity;
import com.galdavio.ing.image.ImageChooser;
import com.galdavio.ing.model.Images;
import com.galdavio.ing.model.Message;

/**
 * Opens the app's screens with the extras they read.
 */
public class IntentUtils {

    /**
     * Request code of a compose started from an activity; the thing screen reloads its chats.
     */
    public static final int REQUEST_COMPOSE = 263;

    private static void start(Context context, Intent intent) {
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so application or service contexts get the flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Main is built afresh, above it nothing stays, so it follows the current login.
     */
    public static void goMain(Context context) {
        Intent intent = new Intent(context, MainAcitivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        start(context, intent);
    }

    public static void goGuide(Context context) {
        start(context, new Intent(context, GuideActivity.class));
    }

    public static void goSetting(Context context) {
        start(context, new Intent(context, SettingActivity.class));
    }

    /**
     * The first-login confirm: settings without logout, push and about, with save.
     */
    public static void goConfirm(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        // goSetting leaves this extra out, so the ordinary settings screen gets whatever
        // SettingActivity uses for a missing key.
        intent.putExtra("intent_key_show_logout", false);
        start(context, intent);
    }

    public static void goRegister(Activity activity) {
        // The result arrives in this activity's onActivityResult under this request code.
        activity.startActivityForResult(new Intent(activity, RegisterActivity.class), 262);
    }

    public static void goSearch(Context context) {
        start(context, new Intent(context, SearchActivity.class));
    }

    public static void goAbout(Context context) {
        // Needs an Activity context: a dialog shown from an application context fails for lack of
        // a window token.
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(context.getString(R.string.about_version, ThingsApp.getVersionName()))
                .setPositiveButton(R.string.sure, null)
                .show();
    }

    public static void goThing(Context context, int thingId, String thingName) {
        Intent intent = new Intent(context, ThingActivity.class);
        intent.putExtra("intent_key_thing_id", thingId);
        intent.putExtra("intent_key_thing_name", thingName);
        start(context, intent);
    }

    /**
     * A group chat.
     */
    public static void goChat(Context context, int chatId, boolean showEnd) {
        // Overloads are chosen by argument type: an int goes here as a group chat id, a long goes
        // to the whisper overload, so an int user id would open a group chat.
        goChat(context, chatId, Message.TYPE_GROUP, showEnd, false);
    }

    /**
     * The whisper with a user.
     */
    public static void goChat(Context context, long userId, boolean showEnd) {
        goChat(context, userId, Message.TYPE_WHISPER, showEnd, false);
    }

    /**
     * @param type 1 for a group chat (id is the chat id), 0 for a whisper (id is the user id)
     */
    public static void goChat(Context context, long id, int type, boolean showEnd,
            boolean showKeyboard) {
        Intent intent = new Intent(context, ConversationActivity.class);
        // The id is always stored as a long (an int chat id is widened), so the reader must use
        // getLongExtra; getIntExtra would return its default.
        intent.putExtra("intent_key_id", id);
        intent.putExtra("intent_key_chat_type", type);
        intent.putExtra("intent_key_show_end", showEnd);
        intent.putExtra("intent_key_show_keyboard", showKeyboard);
        start(context, intent);
    }

    /**
     * From an activity the compose is started for result REQUEST_COMPOSE. An activity opened by a
     * share (ACTION_SEND) hands compose the shared text, link and image.
     *
     * @param needBack true returns to the caller after sending; false opens the thing
     */
    public static void goCompose(Context context, int thingId, boolean needBack) {
        Intent intent = new Intent(context, ComposeActivity.class);
        // The calling activity's own intent is checked: when it was launched by ACTION_SEND, its
        // action, data and all extras are copied over.
        Intent share = context instanceof Activity ? ((Activity) context).getIntent() : null;
        if (share != null && Intent.ACTION_SEND.equals(share.getAction())) {
            intent.setAction(Intent.ACTION_SEND).setData(share.getData()).putExtras(share);
        }
        // Put after putExtras so these values replace any extra of the same name copied from the
        // share.
        intent.putExtra("extra_thing_id", thingId);
        intent.putExtra("intent_key_need_back", needBack);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_COMPOSE);
        } else {
            // Without an Activity there is no caller to receive a result, so compose is started
            // plainly.
            start(context, intent);
        }
    }

    /**
     * The image chooser for result ImageChooser.REQUEST_CHOOSE.
     */
    public static void getImage(Fragment fragment) {
        ImageChooser.showImageChooserWithResult(fragment);
    }

    public static void getImage(Fragment fragment, int requestCode, String nextString) {
        ImageChooser.showImageChooserWithResult(fragment, requestCode, nextString);
    }

    public static void getImage(Activity activity, int requestCode, String nextString) {
        ImageChooser.showImageChooserWithResult(activity, requestCode, nextString);
    }

    public static void showPhoto(Context context, Images images) {
        Intent intent = new Intent(context, PhotoActivity.class);
        // The cast picks the Parcelable overload, since Images is also Serializable and the call
        // would otherwise be ambiguous; the photo screen must read it with getParcelableExtra.
        intent.putExtra("intent_key_images", (Parcelable) images);
        start(context, intent);
    }
}

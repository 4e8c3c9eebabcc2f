/*
 * Builds and posts system notifications for three cases: a home action, an action tied to a thing,
 * and an incoming chat message. Each public entry builds an Intent for the target activity and
 * wraps it in a one-shot PendingIntent through getBaseNotification. show then posts the result
 * under a tag and numeric id pair, and that pair decides replacement. Group messages use the chat
 * id and private ones the sender id, so a newer message replaces the older one from the same
 * conversation, while home and thing actions each reuse one fixed id. A process-wide counter
 * supplies request codes and unique intent actions, and the time of the last ring is kept in
 * preferences.
 */
package com.galdavio.ing.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.galdavio.ing.R;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.app.ConversationActivity;
import com.galdavio.ing.app.MainAcitivity;
import com.galdavio.ing.app.ThingActivity;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Thing;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtils {

    private static final String TAG = NotificationUtils.class.getSimpleName();

    private static final String TYPE_HOME_ACTION = "home action";
    private static final String TYPE_THING_ACTION = "thing action";
    private static final String TYPE_NEW_MESSAGE = "new message";

    private static final int NOTIFICATION_ID = 1;
    private static final int REQUEST_CODE_OPEN_NOTIFICATION = -1;

    private static final int REQUEST_CODE_DEL_NOTIFICATION = -2;
    private static final int HOME_ACTION = 3;
    private static final int THING_ACTION = 4;

    /**
     * Starts at 0, so the first getId returns 1; being atomic, concurrent callers never get the
     * same value, but the count restarts with the process.
     */
    private static AtomicInteger sCurrentId = new AtomicInteger(0);

    private static int getId() {
        return sCurrentId.incrementAndGet();
    }

    public static void homeActionNotification(String title, String msg) {
        Intent intent = getHomeIntent();
        // getHomeIntent already took one id for its action, so the request code is the next one,
        // e.g. action "home_1" with request code 2.
        Notification notification = getBaseNotification(title, msg, getId(), intent);
        // Every home notification shares this tag and id, so only the latest stays visible.
        show(TYPE_HOME_ACTION, notification, HOME_ACTION);
    }

    public static void thingActionNotification(String title, String msg,int thingId) {
        Intent intent = getThingIntent(thingId);
        Notification notification = getBaseNotification(title, msg, getId(), intent);
        // Same for thing actions: one slot, each new one replaces the last.
        show(TYPE_THING_ACTION, notification, THING_ACTION);
    }

    /**
     * show a notification with special data
     */
    public static void newMessageNotification(Message message) {
        // don't show notification for self message
        if (message.submitter.id != ThingsApp.getApp().getCurrentUserId()) {
            Intent intent = getMessageIntent(message);
            String title = Res.getString(R.string.app_name);
            final int nid;
            // Group messages are keyed by chat id, the same key clear(long) cancels with.
            if (message.type == Message.TYPE_GROUP) {
                Chat chat = Chat.getById(message.chatId);
                if(null!=chat&&Thing.getById(chat.thingId)!=null){
                    // The title becomes "[thing title]" followed by the first message's summary
                    // when there is one. If the chat or its thing isn't stored, the app name stays.
                    title="["+Thing.getById(chat.thingId).title+"]";
                    Message cover=chat.firstMessage;
                    if(null!=cover)
                        title+=cover.getSummary();
                }
                nid = message.chatId;
            } else {
                title = message.submitter.name;
                // Private messages get one slot per sender, keyed by the sender id narrowed to
                // int.
                nid = (int) message.submitter.id;
            }
            String msg = "";
            // A like shows its content as is; any other message reads "<sender name> : <summary>".
            if (message.action == Message.ACTION_LIKE)
                msg = message.content;
            else
                msg = message.submitter.name + " : " + message.getSummary();
            // The message id becomes the PendingIntent request code, cast to int inside
            // getBaseNotification.
            Notification notification = getBaseNotification(title, msg, message.id, intent);
            show(TYPE_NEW_MESSAGE, notification, nid);
        }
    }

    private static Notification getBaseNotification(String title, String msg, long id, Intent intent) {
        // FLAG_UPDATE_CURRENT swaps in the new extras if a matching PendingIntent exists;
        // FLAG_ONE_SHOT lets it fire once only.
        PendingIntent pendingIntent = PendingIntent.getActivity(ThingsApp.getApp(),
                (int) id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = null;
        // With a null sound URI the notification is silent, which spaces out rings during bursts.
        if (needRing()) {
            defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        Notification notification = new NotificationCompat.Builder(ThingsApp.getApp())
                .setSmallIcon(R.drawable.logo)
                .setTicker(msg)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(null)
                .setContentText(msg)
                .setSound(defaultSoundUri)
                .setContentTitle(title)
                .setLights(Color.GREEN, 1000, 3000)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .build();

        return notification;
    }

    public static void clearAll() {
        NotificationManager notificationManager = (NotificationManager) ThingsApp.getApp()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Cancels the group-message notification for this chat, using the same tag and int-narrowed id
     * that newMessageNotification posted it under.
     */
    public static void clear(long chatId) {
        clear(TYPE_NEW_MESSAGE, (int) chatId);
    }

    private static void clear(String tag, int nid) {
        NotificationManager notificationManager = (NotificationManager) ThingsApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, nid);
    }

    private static int show(String tag, Notification notification, int nid) {
        NotificationManager notificationManager = (NotificationManager) ThingsApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first makes the notification post afresh instead of updating the existing
        // entry in place.
        notificationManager.cancel(tag, nid);
        notificationManager.notify(tag, nid, notification);
        return 1;
    }

    private static Intent getMessageIntent(Message message) {
        Intent intent = new Intent(ThingsApp.getApp(), ConversationActivity.class);
        // Intent comparison ignores extras, so a per-message action keeps each message's
        // PendingIntent distinct.
        intent.setAction(String.valueOf(message.id));
        if (message.type == Message.TYPE_GROUP) {
            // Group chats pass the chat id widened to long, private chats the sender id; the chat
            // type extra tells the receiver which one it got.
            intent.putExtra("intent_key_id", (long) message.chatId);
        } else {
            intent.putExtra("intent_key_id", message.submitter.id);
        }
        intent.putExtra("intent_key_chat_type", message.type);
        intent.putExtra("intent_key_show_end", true);
        intent.putExtra("intent_key_from_notification", true);
        return intent;
    }
    private static Intent getHomeIntent() {
        Intent intent = new Intent(ThingsApp.getApp(), MainAcitivity.class);
        intent.setAction("home_" + String.valueOf(getId()));
        intent.putExtra("extra_from_push", true);
        // The activity is started from a notification, outside any activity task, so a new task is
        // requested.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    private static Intent getThingIntent(int thingId) {
        Intent intent = new Intent(ThingsApp.getApp(), ThingActivity.class);
        intent.setAction("thing_" + String.valueOf(getId()));
        intent.putExtra("intent_key_thing_id", thingId);
        intent.putExtra("extra_from_push", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static boolean needRing() {
        // Rings only when more than 5000 ms have passed since the last recorded ring, and only a
        // ring updates the time; with messages every 3 s, rings fall at 0, 6 and 12 s.
        boolean needRing = System.currentTimeMillis() - PreferenceUtils.getLastRingTime() > 5 * 1000;
        if (needRing) {
            PreferenceUtils.setLastRingTime(System.currentTimeMillis());
        }
        return needRing;
    }

}

/*
 * Decodes push payloads and dispatches them by type to handlers that update conversation state,
 * post NewMessageEvent and raise notifications. onHandleIntent only passes the raw string to a
 * static executor, so handling goes on after the IntentService finishes. Plain messages and likes
 * run as tasks on DatabaseHelper's queue; whisper, home and thing actions run on the executor
 * thread. The message handlers queue their follow-up work, so it runs after the store queued by
 * Message.of. Home and thing pushes are deduplicated by their PushMessage id.
 */
package com.galdavio.ing.service;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Response;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.database.DatabaseHelper;
import com.galdavio.ing.event.EventBusUtils;
import com.galdavio.ing.event.NewMessageEvent;
import com.galdavio.ing.helper.ConversationHelper;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.LikeMessage;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.PushMessage;
import com.galdavio.ing.model.Thing;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.utils.MiscUtils;
import com.galdavio.ing.utils.NotificationUtils;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.utils.RequestUtils;
import com.galdavio.ing.utils.StringUtils;
import com.galdavio.ing.utils.Utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import natalya.log.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandlerService extends IntentService {

	private static final String TAG = PushHandlerService.class.getSimpleName();

	/**
	 * Core size 1 with an unbounded LinkedBlockingQueue means the pool never grows past one
	 * thread, so pushes are handled one at a time in arrival order.
	 */
	static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(1, 4, 100, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>());

	public PushHandlerService() {
		super("push handler service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra arrives as null, and handlePush then does nothing.
		final String pushMessage = intent.getStringExtra("extra_push_message");
		sExecutor.execute(new Runnable() {

			@Override
			public void run() {
				handlePush(pushMessage);
			}

		});
	}

	private void handlePush(String payloadStr) {
		try {
			NLog.d(TAG, "payload string : " + payloadStr);
			if (payloadStr != null) {
				JSONObject payload = new JSONObject(payloadStr);

				// optInt returns 0 when "type" is missing, so such a payload is handled as a plain
				// message.
				final int type = payload.optInt("type");
				final String bodyStr = payload.optString("payload");
				// 0: plain, 1: like, 2: whisper, 3: home action, 4: thing action
				// Messages and likes are handled on the database queue: a chat is joined there before the
				// message's queued store checks it, and likes are counted behind earlier messages' stores.
				switch (type) {
				case 0: {
					DatabaseHelper.getInstance().addTask(new Runnable() {
						@Override
						public void run() {
							handleMessage(bodyStr);
						}
					});
				}
					break;
				case 1: {
					DatabaseHelper.getInstance().addTask(new Runnable() {
						@Override
						public void run() {
							handleLikeMessage(bodyStr);
						}
					});
				}
					break;
				case 2: {
					handleWhisper(bodyStr);
				}
					break;
				case 3: {
					handleHomeAction(bodyStr);
				}
					break;
				case 4: {
					handleThingAction(bodyStr);
				}
					break;
				// Unknown types are dropped without logging.
				default: {

				}
				}
			}
		} catch (JSONException e) {
			// A malformed payload is logged and dropped.
			NLog.e(TAG, e);
		}
	}

	private void handleMessage(String messageStr) {
		// Messages are dropped while getAuthenticator returns null or the body is empty.
		if (ThingsApp.getApp().getAuthenticator() != null
				&& !StringUtils.isEmpty(messageStr)) {

			Message message = Message.of(messageStr);

			// A message that carries chat data for a chat not stored yet creates that chat first,
			// so the lookup below finds it.
			if (message.chat != null && Chat.getById(message.chatId) == null) {
				Chat.Manager.update(message.chat);
			}

			Chat chat = Chat.getById(message.chatId);

			if (chat != null) {

				// Any received message marks the chat joined and moves its active time to the
				// message's creation time.
				chat.setJoined(true);
				chat.setActiveTime(message.createTime);

				// Counted once the store queued by Message.of has run.
				DatabaseHelper.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						EventBusUtils.post(new NewMessageEvent(message));

						// In a muted or disbanded chat the message is marked read instead of
						// recounted, but setUnread(true) still runs.
						if (chat.isMute() || chat.isDisbanded) {
							message.setRead();
						} else {
							chat.calcUnreadMsgCount();
						}
						chat.setUnread(true);

						// 最新消息不在聊天窗口且没有mute且没有解散
						if (ThingsApp.getActiveId() != message.chatId
								&& !chat.isMute()
								&& !chat.isDisbanded
								&& PreferenceUtils.getPushNotification()) {

							NotificationUtils.newMessageNotification(message);
						}
					}
				});
			}
		}
	}

	private void handleWhisper(String messageStr) {
		if (ThingsApp.getApp().getAuthenticator() != null
				&& !StringUtils.isEmpty(messageStr)) {

			Message message = Message.of(messageStr);

			// Read once the store queued by Message.of has run.
			DatabaseHelper.getInstance().addTask(new Runnable() {
				@Override
				public void run() {
					// Looked up by sender id; when no whisper exists, the event and notification
					// still go out and no state changes.
					Whisper whisper = Whisper.getByUserId(message.submitter.id);

					if (whisper != null) {
						// From a blocked sender the message is marked read, the active time stays,
						// and no notification follows.
						if (whisper.isBlocked()) {
							message.setRead();
						} else {
							whisper.setActiveTime(message.createTime);
							whisper.calcUnreadMsgCount();
						}
					}

					EventBusUtils.post(new NewMessageEvent(message));

					// 最新消息不在聊天窗口
					if (ThingsApp.getActiveId() != message.submitter.id
							&& PreferenceUtils.getPushNotification()
							&& (whisper == null || !whisper.isBlocked())) {

						NotificationUtils.newMessageNotification(message);
					}
				}
			});
		}
	}

	private void handleLikeMessage(String likeStr) {

		if (ThingsApp.getApp().getAuthenticator() != null
				&& !StringUtils.isEmpty(likeStr)) {

			// A null result from LikeMessage.of drops the push.
			LikeMessage likeMessage = LikeMessage.of(likeStr);

			if (likeMessage != null) {
				Message message = ConversationHelper.getLikeMessage(likeMessage);
				Chat chat = Chat.getById(message.chatId);
				if (chat != null) {
					chat.setActiveTime(message.createTime);

					EventBusUtils.post(new NewMessageEvent(message));

					// The like counts as read when the chat is muted or disbanded, is owned by
					// someone else, or the current user submitted it; only the other cases raise
					// the unread count.
					if (chat.isMute()
							|| chat.isDisbanded
							|| chat.owner.id != ThingsApp.getApp().getCurrentUserId()
							|| message.submitter.id == ThingsApp.getApp().getCurrentUserId()) {
						likeMessage.setRead();
					} else {
						chat.calcUnreadMsgCount();
					}

					// Only a like submitted by someone other than the current user flags the chat
					// unread.
					if (message.submitter.id != ThingsApp.getApp().getCurrentUserId()) {
						chat.setUnread(true);
					}

					// 我喜欢的最新消息不在聊天窗口且没有mute且没有解散
					if (ThingsApp.getActiveId() != message.chatId
							&& !chat.isMute()
							&& !chat.isDisbanded
							&& !Chat.getById(message.chatId).isMute()
							&& PreferenceUtils.getPushNotification()
							&& chat.owner.id == ThingsApp.getApp().getCurrentUserId()) {

						NotificationUtils.newMessageNotification(message);
					}
				}
			}
		}
	}

	/**
	 * Logs receipt events, then shows a home notification once per push id; the id is recorded
	 * before notifying, so a repeat is ignored.
	 */
	private void handleHomeAction(String bodyStr) {
		if (!StringUtils.isEmpty(bodyStr)) {
			try {
				Utils.onEvent(ThingsApp.getApp(), "receive_home_push");
				if (MiscUtils.isXiaomiDevice()) {
					Utils.onEvent(ThingsApp.getApp(), "receive_home_push xiaomi");
				} else {
					Utils.onEvent(ThingsApp.getApp(), "receive_home_push 1.0.6");
				}
				JSONObject payload = new JSONObject(bodyStr);
				final String title = payload.optString("title");
				final String content = payload.optString("content");
				int pushId = payload.optInt("id");
				// Example: two pushes both with id 42; the first is recorded and notified, the
				// second is logged and ignored. A missing id reads as 0 and dedupes like any other
				// id.
				if (PushMessage.isProcessed(pushId)) {
					NLog.d(TAG, "Push Message " + pushId + " has been processed, ignore.");
				} else {
					NLog.d(TAG, "Process push message " + pushId);
					PushMessage.process(pushId);
					NotificationUtils.homeActionNotification(title, content);
				}
			} catch (JSONException e) {
				NLog.e(TAG, e);
			}
		}
	}

	private void handleThingAction(String bodyStr) {
		if (!StringUtils.isEmpty(bodyStr)) {
			try {
				Utils.onEvent(ThingsApp.getApp(), "receive_thing_push");
				if (MiscUtils.isXiaomiDevice()) {
					Utils.onEvent(ThingsApp.getApp(), "receive_thing_push xiaomi");
				} else {
					Utils.onEvent(ThingsApp.getApp(), "receive_thing_push 1.0.6");
				}
				JSONObject payload = new JSONObject(bodyStr);
				final String title = payload.optString("title");
				final String content = payload.optString("content");
				int pushId = payload.optInt("id");
				final int thingId = payload.optInt("thing_id");
				if (PushMessage.isProcessed(pushId)) {
					NLog.d(TAG, "Push Message " + pushId + " has been processed, ignore.");
				} else {
					NLog.d(TAG, "Process push message " + pushId);
					PushMessage.process(pushId);

					// A negative thing id still leaves the push recorded as processed, so it never
					// notifies. A missing thing_id reads as 0 and passes this check.
					if (thingId < 0) {
						NLog.d(TAG, "push message thing id < 0");
					} else {
						Thing thing = Thing.getById(thingId);
						// A thing not stored locally is fetched from the server, and the
						// notification is shown only if the returned thing exists and is not
						// deleted; with a null error listener, a failed request shows nothing.
						if (thing == null) {
							// Get thing information from server
							NLog.d(TAG, "push message to get thing info");
							OkRequest<Thing> request = RequestUtils.thingRequest(thingId, new Response.Listener<Thing>() {
								@Override
								public void onResponse(Thing thing) {
									if (thing != null && (!thing.isDelete)) {
										NotificationUtils.thingActionNotification(title, content, thingId);
									}
								}
							}, null);
							OkVolley.getInstance().getRequestQueue().add(request);
						} else {
							if (!thing.isDelete) {
								NotificationUtils.thingActionNotification(title, content, thingId);
							}
						}
					}
				}
			} catch (JSONException e) {
				NLog.e(TAG, e);
			}
		}
	}

}

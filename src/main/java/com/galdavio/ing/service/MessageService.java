/*
 * Posts an outgoing message, using a group request keyed by chat id or a whisper request keyed by
 * user id, chosen by the chat type extra. On success each path moves the conversation's active
 * time, marks the returned message read and posts a successful MessageSendEvent. On failure it
 * posts a failed event and shows the network error text in a toast.
 */
package com.galdavio.ing.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.talderex.volley.OkRequest;
import com.talderex.volley.toolbox.OkVolley;
import com.galdavio.ing.event.EventBusUtils;
import com.galdavio.ing.event.MessageSendEvent;
import com.galdavio.ing.model.Chat;
import com.galdavio.ing.model.Message;
import com.galdavio.ing.model.Whisper;
import com.galdavio.ing.network.NetworkErrorHelper;
import com.galdavio.ing.utils.RequestUtils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageService extends IntentService {

	Queue<Intent> messageQueue = new ConcurrentLinkedQueue<Intent>();

	public MessageService() {
		super("Message Service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.talderex.things.action.POST_MESSAGE".equals(action)
				|| "com.talderex.things.action.POST_WHISPER_MESSAGE".equals(action)) {
			doPostMessage(intent);
		}
	}

	private void doPostMessage(Intent intent) {
		// Missing extras default to -1; any type other than Message.TYPE_GROUP takes the whisper
		// branch.
		final int chatId = intent.getIntExtra("intent_key_chat_id", -1);
		final long userId = intent.getLongExtra("intent_key_user_id", -1);
		final int type = intent.getIntExtra("intent_key_chat_type", -1);
		final String content = intent.getStringExtra("intent_key_content");
		final String imgUri = intent.getStringExtra("intent_key_image_uri");
		// Echoed unchanged in every MessageSendEvent, so the result can be matched to this send
		// request.
		final long sendingId = intent.getLongExtra("intent_key_sending_id", -1);

		Uri uri = null;
		if (imgUri != null) {
			uri = Uri.parse(imgUri);
		}

		// type 1: group chat
		if (type == Message.TYPE_GROUP) {

			OkRequest<Message> messageRequest =
					RequestUtils.postMessageRequest(chatId, content, uri, null, null, new Response.Listener<Message>() {

						@Override
						public void onResponse(Message message) {

							Chat chat = Chat.getById(chatId);
							if (chat != null) {
								chat.setActiveTime(message.createTime);
							}
							message.setRead();
							// The success event takes chatId and type from the server's message,
							// while the failure event uses the intent values.
							EventBusUtils.post(new MessageSendEvent(message.chatId, sendingId, message.type, true));

						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							EventBusUtils.post(new MessageSendEvent(chatId, sendingId, type, false));
							Toast.makeText(MessageService.this, NetworkErrorHelper.getErrorString(error), 2000).show();
						}

					});
			OkVolley.getInstance().getRequestQueue().add(messageRequest);
		} else {

			OkRequest<Message> messageRequest =
					RequestUtils.postMessageRequest(userId, content, uri, null, null, new Response.Listener<Message>() {

						@Override
						public void onResponse(Message message) {
							Whisper whisper = Whisper.getByUserId(userId);
							if (whisper != null) {
								whisper.setActiveTime(message.createTime);
							}
							message.setRead();
							// The whisper success event carries the user id where the group path
							// carries the chat id.
							EventBusUtils.post(new MessageSendEvent(userId, sendingId, message.type, true));

						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							EventBusUtils.post(new MessageSendEvent(userId, sendingId, type, false));
							Toast.makeText(MessageService.this, NetworkErrorHelper.getErrorString(error), 2000).show();
						}

					});
			OkVolley.getInstance().getRequestQueue().add(messageRequest);
		}
	}

}

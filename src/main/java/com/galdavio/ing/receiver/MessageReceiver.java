/*
 * Handles two broadcasts: incoming push messages, whose JSON is unwrapped to message.payload and
 * passed to PushHandlerService, and device-id notices, which register the id with the app when it
 * differs from the last stored one.
 */
package com.galdavio.ing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galdavio.ing.ThingsApp;
import com.galdavio.ing.service.PushHandlerService;
import com.galdavio.ing.utils.PreferenceUtils;
import com.galdavio.ing.utils.StringUtils;

import natalya.log.NLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {

	final static String TAG = MessageReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		NLog.d(TAG, "intent:"
				+ intent
				+ ", message:"
				+ intent.getStringExtra("extra_message"));

		String action = intent.getAction();
		if (TextUtils.equals(action, "com.talderex.artery.action.MESSAGE_RECEIVE")) {

			String message = intent.getStringExtra("extra_message");
			if (StringUtils.isNotEmpty(message)) {
				try {
					JSONObject jsonObject = new JSONObject(message);
					Intent it = new Intent(context, PushHandlerService.class);
					// A missing "message" object throws JSONException, which is only logged below;
					// a missing payload gives an empty string.
					it.putExtra("extra_push_message", jsonObject.getJSONObject("message").optString("payload"));
					context.startService(it);
				} catch (JSONException e) {
					NLog.e(TAG, e);
				}
			}
		} else if (TextUtils.equals(action, "com.talderex.artery.action.NOTIFY_DEVICE_ID")) {
			String uuid = intent.getStringExtra("extra_device_id");
			String lastUUID = PreferenceUtils.getLastDeviceId();
			// An unchanged id is skipped, so the same device is not registered again on every
			// notice.
			if (StringUtils.isNotEmpty(uuid)
					&& (!TextUtils.equals(uuid, lastUUID))) {
				NLog.d(TAG, "register uuid " + uuid);
				ThingsApp.getApp().registerDevice(uuid);
			}
		}
	}

}

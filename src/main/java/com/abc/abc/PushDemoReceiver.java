/*
 * Turns a push broadcast into listener calls. onReceive parses the payload and calls every
 * listener in ListenerManager's static list, in list order, with the same four strings. A
 * broadcast with no payload extra is ignored, and a payload that is not valid JSON is only logged,
 * so no listener is called.
 */
package com.abc.abc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the messages the push SDK broadcasts: the extra "payload" holds the
 * message as UTF-8 JSON with title, body, srcurl and subtype.
 */
public class PushDemoReceiver extends BroadcastReceiver {

	public interface NotificationListener {
		void onNotificationReceive(String title, String body, String srcurl,
				String subtype);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		byte[] payload = intent.getByteArrayExtra("payload");
		if (payload == null)
			return;
		try {
			JSONObject message = new JSONObject(new String(payload,
					Charset.forName("UTF-8")));
			// optString gives an empty string for a missing field, so listeners get "" rather than
			// null from here.
			for (NotificationListener listener : ListenerManager.notificationListener)
				listener.onNotificationReceive(message.optString("title"),
						message.optString("body"), message.optString("srcurl"),
						message.optString("subtype"));
		} catch (JSONException e) {
			Log.e("PushDemoReceiver", "bad push payload", e);
		}
	}
}

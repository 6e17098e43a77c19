// Stand-in for Google Play services' GCM client and for Google's GCM service behind it (neither
// is served): register issues a new registration id and, as GCM does, delivers it to the app in
// the REGISTRATION broadcast; getMessageType reads a received RECEIVE broadcast.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		String aRegistrationId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		Intent aIntent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		aIntent.setPackage(mContext.getPackageName());
		aIntent.putExtra("registration_id", aRegistrationId);
		mContext.sendBroadcast(aIntent);
		return aRegistrationId;
	}

	/** The type of a RECEIVE broadcast: its message_type, or a plain message when it has none. */
	public String getMessageType(Intent intent) {
		if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String aType = intent.getStringExtra("message_type");
		return aType != null ? aType : MESSAGE_TYPE_MESSAGE;
	}
}

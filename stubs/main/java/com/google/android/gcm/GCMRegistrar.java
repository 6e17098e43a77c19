// Stand-in for Google's GCM client library (gcm.jar, not served by any registry): the checks and
// the "registered on server" record that NotificationsAPI uses, written from its calls.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/** GCM needs Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** The app must declare its C2D_MESSAGE permission and a receiver for GCM's RECEIVE broadcast. */
	public static void checkManifest(Context context) {
		PackageManager aManager = context.getPackageManager();
		String aPackage = context.getPackageName();
		String aPermission = aPackage + ".permission.C2D_MESSAGE";
		try {
			aManager.getPermissionInfo(aPermission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + aPermission);
		}
		Intent aReceive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(aPackage);
		if (aManager.queryBroadcastReceivers(aReceive, 0).isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive com.google.android.c2dm.intent.RECEIVE");
		}
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		SharedPreferences aPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		long aLifespan = aPrefs.getLong("onServerLifeSpan", 1000L * 60 * 60 * 24 * 7);
		aPrefs.edit().putBoolean("onServer", flag)
				.putLong("onServerExpirationTime", System.currentTimeMillis() + aLifespan).commit();
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putLong("onServerLifeSpan", lifespan).commit();
	}
}

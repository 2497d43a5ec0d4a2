// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar. There is no GCM
// service here: register() makes the registration id on the device, keeps it, and hands it to the
// app's receiver in a REGISTRATION broadcast as GCM would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// Only the API level is checked, while the library also throws when the Google Services
		// Framework package is absent.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8");
	}

	public static void checkManifest(Context context) {
		// The library also checks the app's C2D_MESSAGE permission and the receivers' SEND
		// permission.
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE })
			if (receivers(context, new Intent(action)).isEmpty())
				throw new IllegalStateException("No receiver for " + action + " in the manifest");
	}

	/** The kept registration id, or "" while the device is not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
		setRegistrationId(context, regId);
		Intent intent = new Intent(ACTION_REGISTRATION).putExtra("registration_id", regId);
		for (ResolveInfo r : receivers(context, intent))
			context.sendBroadcast(new Intent(intent).setClassName(context, r.activityInfo.name));
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	/** The app's receivers for a GCM intent, addressed the way GCM addresses it. */
	private static List<ResolveInfo> receivers(Context context, Intent intent) {
		intent.setPackage(context.getPackageName()).addCategory(context.getPackageName());
		return context.getPackageManager().queryBroadcastReceivers(intent, 0);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}

package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the GCM push client (GCMRegistrar): no Google server is reached. register() makes
 * a registration id on this machine and hands it, as a REGISTRATION intent, to the app's
 * GCMIntentService, which stores it and calls onRegistered, as the real reply would.
 */
public final class GCMRegistrar {

	static final String PREFS_NAME = "com.google.android.gcm";
	static final String KEY_REG_ID = "regId";
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	/**
	 * Nothing to check: the stand-in needs no Google services on the device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The stored registration id, or "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, "gcm-" + UUID.randomUUID().toString());
		GCMBaseIntentService.runIntentInService(context, intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		GCMBaseIntentService.runIntentInService(context, intent);
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_REG_ID, regId).commit();
	}
}

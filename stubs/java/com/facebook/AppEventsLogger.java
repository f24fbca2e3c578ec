package com.facebook;

import android.content.Context;

/**
 * Stand-in for Facebook SDK 3.x app events (AppEventsLogger): records nothing.
 */
public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}
}

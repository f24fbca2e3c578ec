package com.facebook;

/**
 * Stand-in for Facebook SDK 3.x (Settings): the stand-in makes no requests, so it logs nothing.
 */
public final class Settings {

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
